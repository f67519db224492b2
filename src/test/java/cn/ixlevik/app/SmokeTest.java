package cn.ixlevik.app;

import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName("cn.ixlevik.app", "cn.ixlevik.app.MainActivity");
        MainActivity a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        assertNotNull(a.webView);
    }
}
