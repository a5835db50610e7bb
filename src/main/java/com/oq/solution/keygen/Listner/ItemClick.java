/*
 * Callback contract: an implementer is told which View was clicked.
 */
package com.oq.solution.keygen.Listner;

import android.view.View;

public interface ItemClick {

    void onItemClick(View view);

}
