/*
 * Robolectric tests of the list popup's placement and clicks. Each test builds a 50 px tall anchor
 * Button in a new FrameLayout, shows a QMUIListPopup with an adapter at it, and then reads the
 * latest PopupWindow from Robolectric's shadow. The checks compare screen coordinates of the popup
 * content and arrow views with numbers worked out from the anchor's margins. The main looper is
 * idled after each layout change so that positions are measured before they are read.
 */
package com.qmuiteam.qmui.widget.popup;

import android.app.Activity;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.qmuiteam.qmui.R;
import com.taldavik.host.Player;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The QMUI list popup (no screen of the app uses it): built with an adapter, shown at a view with
 * its arrow pointing at the view's centre, an item clicked. The screen is 320x470.
 */
@RunWith(RobolectricTestRunner.class)
public class ListPopupTest {
    /**
     * Filled by the item-click listener so a test can check which item was chosen.
     */
    private final List<String> picked = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        // Tests share a JVM, so the app singleton and dispatcher state left by an earlier test are
        // cleared first.
        Player.forgetEarlierApp();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void listPopupShowsBelowItsViewAndHandsOnTheClickedItem() {
        // The anchor spans x 40 to 140, so its centre is at 90, and y 0 to 50.
        Button anchor = anchor(Gravity.TOP, 40, 100); // 40..140 x 0..50
        QMUIListPopup popup = new QMUIListPopup(activity, 1, new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[]{"Develop", "Military"}));
        popup.create(120, 200, (parent, view, position, id) -> {
            picked.add((String) parent.getItemAtPosition(position));
            popup.dismiss();
        });
        popup.show(anchor);
        PopupWindow window = shown();

        // The popup's top sits at the anchor's bottom edge, y 50.
        assertEquals(50, screenY(window.getContentView()));
        View arrow = window.getContentView().findViewById(R.id.arrow_up);
        assertEquals(View.VISIBLE, arrow.getVisibility());
        assertEquals(View.INVISIBLE, window.getContentView().findViewById(R.id.arrow_down).getVisibility());
        // The up arrow is centred on the anchor: 40 + 100 / 2 = 90.
        assertEquals(90, centreX(arrow));

        // The ListView is the first child of the popup's box.
        ListView list = (ListView) ((ViewGroup) window.getContentView().findViewById(R.id.box)).getChildAt(0);
        // Position 1 of {"Develop", "Military"} is "Military"; the listener records it and
        // dismisses the popup.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals("[Military]", picked.toString());
        assertFalse(popup.isShowing());
    }

    @Test
    public void popupAboveGoesBelowWithoutRoomAndKeepsTheArrowAtTheViewNearTheEdge() {
        Button top = anchor(Gravity.TOP, 260, 60); // 260..320 x 0..50: no room above, at the right edge
        QMUIListPopup popup = new QMUIListPopup(activity, 0, new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[]{"one"}));
        popup.create(120, 200, (parent, view, position, id) -> { });
        popup.show(top);
        PopupWindow window = shown();
        assertEquals(50, screenY(window.getContentView()));
        assertEquals(View.VISIBLE, window.getContentView().findViewById(R.id.arrow_up).getVisibility());
        assertEquals(200, screenX(window.getContentView())); // kept on the screen: 320 - 120
        // The arrow still points at the anchor's centre, 260 + 60 / 2 = 290, 90 px into a popup
        // that starts at 200.
        assertEquals(290, centreX(window.getContentView().findViewById(R.id.arrow_up)));
        popup.dismiss();

        // The anchor spans y 420 to 470 on a 470 px screen, leaving no room below, so the popup's
        // bottom edge must be at 420.
        Button bottom = anchor(Gravity.BOTTOM, 40, 100); // 40..140 x 420..470
        popup.show(bottom);
        window = shown();
        View content = window.getContentView();
        assertEquals(420, screenY(content) + content.getHeight());
        assertEquals(View.VISIBLE, content.findViewById(R.id.arrow_down).getVisibility());
        assertEquals(View.INVISIBLE, content.findViewById(R.id.arrow_up).getVisibility());
    }

    @Test
    public void popupBelowThatWouldRunPastTheBottomGoesAbove() {
        Button anchor = anchor(Gravity.TOP, 40, 100);
        ((FrameLayout.LayoutParams) anchor.getLayoutParams()).topMargin = 380; // 380..430: 40 left below
        anchor.requestLayout();
        // Lets the new margin take effect before the popup measures where the anchor is.
        shadowOf(Looper.getMainLooper()).idle();
        QMUIListPopup popup = new QMUIListPopup(activity, 1, new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[]{"one"}));
        popup.create(120, 200, (parent, view, position, id) -> { });
        popup.show(anchor);
        View content = shown().getContentView();
        // Placed above, the popup's bottom edge meets the anchor's top edge.
        assertEquals(screenY(anchor), screenY(content) + content.getHeight());
        assertEquals(View.VISIBLE, content.findViewById(R.id.arrow_down).getVisibility());
    }

    private Button anchor(int gravity, int left, int width) {
        FrameLayout root = new FrameLayout(activity);
        Button anchor = new Button(activity);
        // Adding LEFT to the gravity makes leftMargin count from the left edge whether the anchor
        // sits at the top or the bottom.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, 50, gravity | Gravity.LEFT);
        params.leftMargin = left;
        root.addView(anchor, params);
        // Each call replaces the activity's content, so only the newest anchor is on screen.
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();
        return anchor;
    }

    private static PopupWindow shown() {
        shadowOf(Looper.getMainLooper()).idle();
        // The newest popup window is the one just shown; the assertion makes sure it is still
        // showing.
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(window.isShowing());
        return window;
    }

    private static int screenX(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return at[0];
    }

    private static int screenY(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return at[1];
    }

    private static int centreX(View view) {
        return screenX(view) + view.getWidth() / 2;
    }
}
