package com.talvetro.linefollow;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: runs the game's calls the way its Unity scripts make them, answers the permission
 * dialog (granted), the purchase screen (unpaid) and the exit dialog (confirmed), and prints every
 * message that reached Unity. Run: mvn -q test -Dtest=StartGame
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {

    @Test
    public void play() throws Exception {
        Game game = new Game(true);
        game.server.setRegion(game.app.getPackageName(), "asia");
        game.init(true);
        Game.waitForMessage("InitSuccessful");
        game.activity.GetProductInfo();
        Game.waitForMessage("OnGetProductInfo");
        game.activity.PayProduct("Recharge_1");
        game.answerPurchaseScreen();
        Game.waitForMessage("onPurchaseFail");
        game.activity.quitGame();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Game.waitForMessage("ConfirmQuitGameCallback");
        game.close();
        for (String message : Game.unityMessages()) {
            System.out.println("to Unity: " + message);
        }
    }
}
