/*
 * Inflates both generated view bindings under Robolectric and checks that each binding's root is
 * the single view it exposes, with the matching resource id. The progress binding is also inflated
 * into a parent with attach set to true, which must leave that parent as the root's parent.
 */
package ru.alrotia.JCSP.databinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.weldavel.cbrpm.zaltevio.R;

@RunWith(RobolectricTestRunner.class)
public class BindingsTest {

    @Test
    public void bindingsInflateTheirLayouts() {
        LayoutInflater inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());
        ActivityDialogBinding dialog = ActivityDialogBinding.inflate(inflater);
        assertSame(dialog.getRoot(), dialog.emptyLayout);
        assertEquals(R.id.emptyLayout, dialog.emptyLayout.getId());

        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // Passing true attaches the inflated root to parent, and the last assertion relies on
        // that.
        DialogProgressBinding progress = DialogProgressBinding.inflate(inflater, parent, true);
        assertSame(progress.getRoot(), progress.progressBar);
        assertEquals(R.id.progressBar, progress.progressBar.getId());
        assertSame(parent, progress.getRoot().getParent());
    }
}
