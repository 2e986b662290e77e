/*
 * Shadows Activity so that showDialog and removeDialog in tests run the platform's real
 * managed-dialog code. Each override forwards the call to the activity being shadowed through the
 * Real reflector interface.
 */
package com.cyleVan;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/** Android's own managed dialogs: Robolectric's prepare a dialog only once and never dismiss one. */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity
{
    @ForType(Activity.class)
    interface Real
    {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }

    @Implementation
    protected boolean showDialog(int id, Bundle args)
    {
        return reflector(Real.class, realActivity).showDialog(id, args);
    }

    @Implementation
    protected void removeDialog(int id)
    {
        reflector(Real.class, realActivity).removeDialog(id);
    }
}
