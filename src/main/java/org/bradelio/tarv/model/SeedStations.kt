/*
 * Supplies a fixed list of stations written in code. The list is built once, when the object is
 * first used, and every caller reads the same read-only list.
 */
package org.bradelio.tarv.model

/**
 * Built-in list of curated stations.
 */
object SeedStations {
    /**
     * Each entry passes its arguments by position, in the order of RadioStation's parameters:
     * name, url, codec, genre, then a favicon where one is given. Entries with only four arguments
     * get a null favicon. Every entry keeps the defaults of a null uuid, recordable set to true
     * and no aliases. The list keeps the order written here. Every codec string in it is either
     * "aac" or "mp3". The urls mix http and https, and some use a bare host and port.
     */
    val stations: List<RadioStation> = listOf(
        RadioStation("Radio Paradise — Main", "http://stream-uk1.radioparadise.com/aac-320", "aac", "Eclectic"),
        RadioStation("SomaFM Groove Salad", "https://ice5.somafm.com/groovesalad-128-mp3", "mp3", "Ambient", "https://api.somafm.com/img/groovesalad.jpg"),
        RadioStation("SomaFM Drone Zone", "https://ice4.somafm.com/dronezone-128-mp3", "mp3", "Ambient", "https://api.somafm.com/img/dronezone.jpg"),
        RadioStation("SomaFM Lush", "https://ice2.somafm.com/lush-128-mp3", "mp3", "Chill", "https://api.somafm.com/img/lush.jpg"),
        RadioStation("SomaFM Secret Agent", "https://ice6.somafm.com/secretagent-128-mp3", "mp3", "Lounge", "https://api.somafm.com/img/secretagent.jpg"),
        RadioStation("SomaFM Indie Pop Rocks", "https://ice6.somafm.com/indiepop-128-aac", "aac", "Indie", "https://api.somafm.com/img/indiepop.jpg"),
        RadioStation("SomaFM PopTron", "https://ice2.somafm.com/poptron-128-mp3", "mp3", "Pop", "https://api.somafm.com/img/poptron.jpg"),
        RadioStation("SomaFM Underground 80s", "https://ice6.somafm.com/u80s-128-mp3", "mp3", "80s", "https://api.somafm.com/img/u80s.jpg"),
        RadioStation("SomaFM Left Coast 70s", "https://ice2.somafm.com/seventies-128-mp3", "mp3", "Rock", "https://api.somafm.com/img/seventies.jpg"),
        RadioStation("SomaFM Metal Detector", "https://ice4.somafm.com/metal-128-aac", "aac", "Metal", "https://api.somafm.com/img/metal.jpg"),
        RadioStation("SomaFM Heavyweight Reggae", "https://ice6.somafm.com/reggae-256-mp3", "mp3", "Reggae", "https://api.somafm.com/img/reggae.jpg"),
        RadioStation("SomaFM Sonic Universe", "https://ice5.somafm.com/sonicuniverse-128-mp3", "mp3", "Jazz", "https://api.somafm.com/img/sonicuniverse.jpg"),
        RadioStation("SomaFM Boot Liquor", "https://ice4.somafm.com/bootliquor-320-mp3", "mp3", "Country", "https://api.somafm.com/img/bootliquor.jpg"),
        RadioStation("SomaFM Seven Inch Soul", "https://ice5.somafm.com/7soul-128-mp3", "mp3", "Soul", "https://api.somafm.com/img/7soul.jpg"),
        RadioStation("SomaFM Beat Blender", "https://ice6.somafm.com/beatblender-128-mp3", "mp3", "Deep House", "https://api.somafm.com/img/beatblender.jpg"),
        RadioStation("DnBRadio", "http://ildnb1.dnbradio.com:8000/dnbradio_main.mp3", "mp3", "Drum & Bass"),
        RadioStation("Radio Caprice — Dark Techno", "http://79.111.14.76:9139/", "aac", "Techno"),
        RadioStation("Discover Trance", "http://finland.discovertrance.com:8113/", "mp3", "Trance"),
    )
}
