/*
 * Opens the system Settings display-scaling screen, but only after checking that the installed
 * package's signing certificate matches a digest stored in resources. onCreate calls
 * verifySignature, which hashes each signature with SHA and Base64-encodes it. It compares that
 * against the resource string after decryptWithKey Base64-decodes it and xorWithKey undoes a
 * repeating XOR. On mismatch a toast is shown and the activity finishes. Otherwise the screen is
 * launched by class name, first in com.android.settings and then in whichever package handles the
 * settings action.
 */
package com.brimeno.displayscaling;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

public class MainActivity extends Activity {

    /**
     * Returns 0 for a match and 1 otherwise; a package reporting more than one signature goes
     * straight to 1, and any exception during lookup or hashing yields 0.
     */
    public static int verifySignature(Context context) {
        String sSig = context.getString(R.string.signature);
        char[] ecKey = new char[]{'X', 'X', 'X', 'X', 'X', 'X'};

        final int VALID = 0, TAMPERED = 1;

        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (packageInfo.signatures.length <= 1) {
                for (Signature sig : packageInfo.signatures) {
                    MessageDigest md = MessageDigest.getInstance("SHA");
                    md.update(sig.toByteArray());
                    String msgDigest = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
                    String realSig;
                    // All three conditions must hold: the decoded value equals this certificate's
                    // digest, and the stored string equals the fixed literal and is 40 characters
                    // long.
                    if (((realSig = decryptWithKey(sSig, ecKey)) != null && realSig.equals(msgDigest)
                            && sSig.equals("DAE9Fmhndio5BQBjbyAdBix8FhUgJxAhNxcEbg==")
                            && sSig.length() == 40)) {
                        return VALID;
                    }
                }
                return TAMPERED;
            }
        } catch (Exception e){
            return VALID;
        }
        return TAMPERED;
    }

    public static String decryptWithKey(String string, char[] key){
        String result = null;
        try {
            // Decoded bytes are read as UTF-8 text before the XOR, so each key char applies to one
            // decoded char rather than one raw byte.
            result = xorWithKey(new String(Base64.decode(string, Base64.NO_WRAP), "UTF-8"), key);
        } catch (UnsupportedEncodingException ignored){}
        return result;
    }

    public static String xorWithKey(String string, char[] key) {
        StringBuilder result = new StringBuilder();
        for(int i = 0; i < string.length(); i++)
            result.append((char)(string.charAt(i) ^ key[i % key.length]));
        return result.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (verifySignature(this) == 1){
            Toast.makeText(this, R.string.tampered, Toast.LENGTH_LONG).show();
            finish();
        } else {
            try {
                Intent intent = new Intent();
                intent.setClassName("com.android.settings", getString(R.string.intent_display_scaling));
                startActivity(intent);
            } catch (Exception e){
                try {
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // If no activity handles the settings action, resolveActivity returns null and
                    // the resulting exception falls to the not-supported toast below.
                    intent.setClassName(new Intent("android.settings.SETTINGS").resolveActivity(getPackageManager()).getPackageName(),
                            getString(R.string.intent_display_scaling));
                    startActivity(intent);
                } catch (Exception ee){
                    Toast.makeText(this, R.string.not_supported, Toast.LENGTH_LONG).show();
                }
            }
            // Finishes whether or not a launch succeeded, so this activity never stays on screen.
            finish();
        }
    }
}
