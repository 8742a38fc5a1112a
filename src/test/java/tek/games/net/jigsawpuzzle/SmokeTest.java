package tek.games.net.jigsawpuzzle;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tek.games.net.jigsawpuzzle.ui.activities.IntroLoadingActivity;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        IntroLoadingActivity a = Robolectric.buildActivity(IntroLoadingActivity.class).setup().get();
        assertNotNull(a.findViewById(R.id.lblPleaseWait));
    }
}
