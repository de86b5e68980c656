package com.velverex.arcade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    @Test
    public void missingOrInvalidPlayLinkFinishesWithoutViews() {
        for (String gameUrl : new String[] {null, "https://lobby-service.example/play/all/not-an-id"}) {
            final Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class);
            if (gameUrl != null) intent.putExtra("gameUrl", gameUrl);
            final GameActivity activity =
                Robolectric.buildActivity(GameActivity.class, intent).create().get();
            assertTrue(activity.isFinishing());
            assertEquals(0, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
        }
    }
}
