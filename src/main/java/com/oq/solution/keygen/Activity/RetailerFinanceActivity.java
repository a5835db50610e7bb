/*
 * Shows one of two fragments in finance_container, chosen by a two-tab TabLayout: position 0 gives
 * FinanceFragment, and any other position gives AddForFinanceFragment. Every selection builds a
 * fresh fragment and replaces the current one.
 */
package com.oq.solution.keygen.Activity;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.oq.solution.keygen.Fragments.AddForFinanceFragment;
import com.oq.solution.keygen.Fragments.FinanceFragment;
import com.oq.solution.keygen.R;

/**
 * Hosts the financed-device list and the add-for-finance form, one at a time, switched by two tabs.
 * The "product" extra some callers send is not read.
 */
public class RetailerFinanceActivity extends AppCompatActivity {

    private TabLayout tabLayout;
    private ImageView back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retailer_finance);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        back = findViewById(R.id.backArrow_finance);
        tabLayout = findViewById(R.id.tabs_finance);
        tabLayout.addTab(tabLayout.newTab().setText("Financed devices"));
        tabLayout.addTab(tabLayout.newTab().setText("Add for finance"));
        // Fills the container before the listener exists: TabLayout selects the first tab added on
        // its own, and no listener was attached then to react. After a rotation this also replaces
        // any restored fragment with a new FinanceFragment.
        showTab(0);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            // Reselecting the shown tab does nothing, so tapping it again does not reload the
            // fragment.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void showTab(int position) {
        // A new instance is built each time, so whatever the previous tab's fragment held is
        // dropped when it is replaced.
        Fragment fragment = position == 0 ? new FinanceFragment() : new AddForFinanceFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.finance_container, fragment)
                .commit();
    }
}
