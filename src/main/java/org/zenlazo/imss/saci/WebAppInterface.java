/*
 * Exposes methods to JavaScript running in a WebView, so page scripts can show toasts, ask to
 * close the activity, and start messaging token registration for a user id through TokenManager
 * and TopicManager.
 */
package org.zenlazo.imss.saci;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.util.Objects;

public class WebAppInterface {
   /**
    * Must be an Activity for exitApp, which casts it to finish the screen.
    */
   Context mContext;

   WebAppInterface(Context c){
       mContext = c;
   }

   public void printFromJsToJava(){

   }

   @JavascriptInterface
   public void showToast(String toast) {
       Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
   }

   @JavascriptInterface
   public void exitApp() {
       AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
       // Set the dialog title
       builder.setTitle("Exit App");
       // Set the dialog message
       builder.setMessage("Are u sure to exit from app?");
       // Set cancelable dialog
       builder.setCancelable(false);
       // Set the positive/yes button
       builder.setPositiveButton("Yes", (dialog, which) -> ((Activity) mContext).finish());
       // Set the negative/no button
       builder.setNegativeButton("No", (dialog, which) -> dialog.cancel());
       // Create the alert dialog
       AlertDialog alertDialog = builder.create();
       // Finally, display the alert dialog
       alertDialog.show();
       // getButton returns the buttons only after show has created the dialog's views, so the
       // colouring has to follow show.
       alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);
       alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.GRAY);
   }

   @JavascriptInterface
    public void updateUserIdToFcmToken(String userId) {
       final TokenManager tokenManager = TokenManager.getInstance(mContext);
       // Skips the update when the stored user id already matches; that id is written after the
       // worker's last successful request.
       if(!tokenManager.getServerUserId().equals(userId)){
           showToast("Updating User Id To FCM Token");
           tokenManager.updateUserId(mContext, userId);
       }
   }

    @JavascriptInterface
    public void saveFcmTokenToServer(String userId, String keyPressed) {
        final TokenManager tokenManager = TokenManager.getInstance(mContext);
        // A keyPressed of "yes" forces a new registration even when the stored user id matches;
        // otherwise it runs only for a different user. The topic call does nothing when "saci" is
        // already recorded.
        if(Objects.equals(keyPressed, "yes") || !tokenManager.getServerUserId().equals(userId)){
            showToast("Saving FCM Token");
            // Get the TopicManager instance
            TopicManager topicManager = TopicManager.getInstance(mContext);
            // Subscribe to the "saci" topic
            topicManager.subscribeToTopic("saci");
            tokenManager.sendTokenToServer(mContext, userId);
        }
    }
}
