package res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.cyrobex.ifora.R;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The resources the code reads by position, by cast or by path. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void everyHelpPageHasTheRelativeLayoutTheHelpDialogCloses() {
        int[] pages = {R.layout.help_daily_routine, R.layout.help_data2, R.layout.help_faq2, R.layout.help_get_start,
                R.layout.help_meter, R.layout.help_my_diary, R.layout.help_plan, R.layout.help_plan2,
                R.layout.help_plan_list, R.layout.help_trend_chart2};
        for (int page : pages) {
            View view = LayoutInflater.from(app).inflate(page, new FrameLayout(app), false);
            assertTrue(app.getResources().getResourceEntryName(page),
                    view.findViewById(R.id.help_root) instanceof RelativeLayout);
        }
    }

    @Test
    public void arraysHoldTheEntriesTheCodeIndexes() {
        Resources res = app.getResources();
        assertEquals(8, res.getStringArray(R.array.time_segment).length); // 7 wake-up, 6 bedtime
        assertTrue(res.getStringArray(R.array.after_meal_hours).length >= 3);
        assertTrue(res.getStringArray(R.array.faq_choice_meter).length >= 3);
        assertEquals(5, res.getStringArray(R.array.faq_diabetes_101_category).length);
        assertEquals(4, res.getStringArray(R.array.faq_tutorial_category).length);
        assertEquals(3, res.getStringArray(R.array.faq_medication_category).length);
    }

    @Test
    public void progressAnimIsADrawableAndTheEulaFallbackPageIsPackaged() throws Exception {
        Drawable progress = app.getResources().getDrawable(R.anim.progress, null);
        assertTrue(progress != null);
        try (InputStream in = app.getAssets().open("EULA/en/eula.html")) {
            String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            assertTrue(page.contains("License Agreement"));
        }
    }
}
