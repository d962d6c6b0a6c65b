/*
 * Click listener whose handler does nothing when a view is clicked.
 */
package app.drive;

import android.view.View;

public final class NoOpClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {}
}
