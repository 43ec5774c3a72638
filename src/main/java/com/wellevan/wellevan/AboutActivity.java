/*
 * Reuses the base about screen unchanged, except that the logo image is hidden once the base logic
 * has run.
 */
package com.wellevan.wellevan;

import android.view.View;

public class AboutActivity extends com.garrevan.garrevan.view.AboutActivity {

    @Override
    protected void processLogic() throws Exception {
        super.processLogic();
        logoImage.setVisibility(View.GONE);
    }
}
