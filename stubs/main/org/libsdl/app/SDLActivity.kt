// Stand-in for SDL's Java side, org.libsdl.app.SDLActivity. On a device it loads the native
// libraries and runs the game's native main; here it is the plain Activity that UrhoActivity extends.
package org.libsdl.app

import android.app.Activity

open class SDLActivity : Activity()
