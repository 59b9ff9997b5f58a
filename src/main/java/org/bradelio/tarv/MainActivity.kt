package org.bradelio.tarv

import androidx.activity.ComponentActivity

/** The launcher activity. The main-screen issue gives it its content. */
class MainActivity : ComponentActivity()
