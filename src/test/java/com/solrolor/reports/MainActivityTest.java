/*
 * Checks that MainActivity, with no signed-in user, starts Login and that Login shows its
 * call_login control.
 */
package com.solrolor.reports;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTestBase {

    @Test
    public void withoutUserLoginOpens() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(next(main, Login.class).findViewById(R.id.call_login).isShown());
    }
}
