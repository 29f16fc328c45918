package com.MelbeRel.EnMesh;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part for activities embedded in another (the QR scanner's two pages): Robolectric cannot
 * launch them through ActivityThread, so each is built by Robolectric and made a child of its parent
 * (its finish() and startActivity() go through the parent, as on a device). Registered in
 * robolectric.properties.
 */
@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {
    private Activity parent;
    private final List<ActivityController<? extends Activity>> children = new ArrayList<>();

    @Implementation
    protected void __constructor__(Activity parent, boolean singleMode) {
        this.parent = parent;
    }

    @Implementation
    protected void dispatchCreate(Bundle state) {
    }

    @Implementation
    protected Window startActivity(String id, Intent intent) {
        try {
            ActivityController<? extends Activity> c = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).create();
            children.add(c);
            Activity child = c.get();
            Field f = Activity.class.getDeclaredField("mParent");
            f.setAccessible(true);
            f.set(child, parent);
            return child.getWindow();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Implementation
    protected void dispatchDestroy(boolean finishing) {
        for (ActivityController<? extends Activity> c : children)
            c.destroy();
        children.clear();
    }
}
