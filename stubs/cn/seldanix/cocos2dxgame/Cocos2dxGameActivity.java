// Stand-in for the Cocos2d-x game program (not served by any registry): NativeAppWebLoader
// starts it for gametype 4 with the extra game_param (a JSON string).
// A plain Activity that shows the extras it was started with, as the GameLauncher stand-in does.
package cn.seldanix.cocos2dxgame;

import com.trans.gamelauncher.GameLauncher;

public class Cocos2dxGameActivity extends GameLauncher {
}
