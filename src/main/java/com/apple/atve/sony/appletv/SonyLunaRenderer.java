/*
 * Extends the base renderer's deep-link handling to Sony Select. After the base executeDeepLink
 * runs, the method looks up a Sony-specific URI in the deep-link intent's extras, URL-decodes it
 * as UTF-8 and passes it to Native.deepLink. A missing intent, extras bundle or key returns early
 * without calling Native.
 */
package com.apple.atve.sony.appletv;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.apple.atve.logger.Log;
import com.apple.atve.luna.LunaRenderer;
import com.apple.atve.luna.Native;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class SonyLunaRenderer extends LunaRenderer {

    public SonyLunaRenderer(Context context) {

        super(context);
    }


    private final String SONY_SELECT_KEY = "com.apple.sony.sonySelect.deepLinkUri";
    @Override
    public void executeDeepLink()
    {
        // Fetched before the base call runs, so the intent examined is the one present on entry.
        Intent intent = getDeepLinkIntent();
        super.executeDeepLink();

        if (intent == null)
        {
            return;
        }

        Bundle extras = intent.getExtras();
        if (extras == null)
        {
            return;
        }
        Log.d("caps", "Sony Select : bundle ("+extras.toString()+")");

        String uri = extras.getString(SONY_SELECT_KEY);
        if (uri == null)
        {
            return;
        }

        Log.d("caps", "Receiving Deep Link URI from command: "+uri);

        try
        {
            uri = URLDecoder.decode(uri, StandardCharsets.UTF_8.name());
        }
        catch (UnsupportedEncodingException | IllegalArgumentException e)
        {
            // If there is no decodable value, use original value.
            Log.d("caps", "URLDecoder.decode: " + e);
        }

        Log.d("caps", "Sending Deep Link URI to Native: "+uri);

        Native.deepLink(uri);
    }
}
