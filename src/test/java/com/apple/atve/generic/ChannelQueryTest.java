/*
 * Reads the query headers and parameters that LunaWatchNextDataProcessor builds from the stored
 * user entry. Each check rewrites the entry through secure storage before reading new UserData.
 */
package com.apple.atve.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** Rules of the channel queries: the personal cookie, the store front and the restrictions. */
@RunWith(RobolectricTestRunner.class)
public class ChannelQueryTest extends ChannelTestBase {

    @Test
    public void cookieOnlyWithAllFourUserValues() {
        LunaWatchNextDataProcessor processor = new LunaWatchNextDataProcessor(context);
        HashMap<String, String> headers = processor.getQueryHeaders(new UserData(context));
        // The three cookie values are joined as name=value pairs with ';', and the dsid 42 is
        // appended to the two mz cookie names.
        assertEquals("pldfltcid=p1;mz_at_ssl-42=s1;mz_at0-42=z1", headers.get("cookie"));
        assertEquals("42", headers.get("X-Dsid"));

        writeUser(SIGNED_IN_USER.replace("\"dsid\":\"42\"", "\"dsid\":\"\""));
        headers = processor.getQueryHeaders(new UserData(context));
        // An empty dsid drops both the cookie and X-Dsid, though the other three values are still
        // present.
        assertFalse(headers.containsKey("cookie") || headers.containsKey("X-Dsid"));
    }

    @Test
    public void storeFrontFromTheSignedInUserElseFromTheBagAndRestrictionsOnlyWhenEnabled() {
        LunaWatchNextDataProcessor processor = new LunaWatchNextDataProcessor(context);
        // For a signed-in user, sf is the storefrontId up to the dash: "143444-2,8" gives
        // "143444".
        assertEquals("143444", processor.getQueryParameters(new UserData(context)).get("sf"));

        writeUser("{\"signedIn\":false,\"storefrontId\":\"143444-2,8\",\"restrictions\":{\"enabled\":true,\"countryCode\":\"us\",\"mr\":300,\"tvr\":500}}");
        HashMap<String, String> query = processor.getQueryParameters(new UserData(context));
        // When signed out, the entry's storefrontId is ignored and sf comes from elsewhere.
        assertEquals("143455", query.get("sf"));
        // Each restriction is sent as countryCode:value, for example "us" and 300 give "us:300".
        assertEquals("us:300", query.get("mr"));
        assertEquals("us:500", query.get("tvr"));

        writeUser("{\"signedIn\":false,\"restrictions\":{\"enabled\":false,\"countryCode\":\"us\",\"mr\":300,\"tvr\":500}}");
        // When enabled is false, the restriction values are left out even though they are present.
        assertFalse(processor.getQueryParameters(new UserData(context)).containsKey("mr"));
    }
}
