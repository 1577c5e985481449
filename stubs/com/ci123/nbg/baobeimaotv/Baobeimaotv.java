// Stand-in for the Baobeimao TV game (a separate program, not served by any registry):
// NativeAppWebLoader starts it for gametype 3 with the extra game_param (a JSON string).
// A plain Activity that shows the extras it was started with, as the GameLauncher stand-in does.
package com.ci123.nbg.baobeimaotv;

import com.trans.gamelauncher.GameLauncher;

public class Baobeimaotv extends GameLauncher {
}
