/*
 * Lists the finance records of the retailer whose id is kept in shared preferences and filters
 * them live from a search box. Records are fetched on every resume and on every pull-to-refresh.
 * FinanceListTask posts the id in the background, rebuilds person from the users array and
 * installs a new Finance adapter on it. The search watcher copies prefix matches from person into
 * persontemp and shows those instead. Because a finished load always shows person, it overrides
 * any filter still typed in the box.
 */
package com.oq.solution.keygen.Fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.oq.solution.keygen.Adapter.Finance;
import com.oq.solution.keygen.ModelClass.FinanceModal;
import com.oq.solution.keygen.R;
import com.oq.solution.keygen.Utility.CommonMethod;
import com.oq.solution.keygen.Utility.CommonUtils;
import com.oq.solution.keygen.Utility.MySharedPrefs;
import com.oq.solution.keygen.Utility.RestJsonClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class FinanceFragment extends Fragment {
    private SwipeRefreshLayout mySwipeRefreshLayout;
    private RecyclerView my_recycler_view;
    /**
     * Replaced by a new Finance adapter whenever the shown list switches between person and
     * persontemp, or a load succeeds.
     */
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager layoutManager;
    private ProgressBar pb;
    private TextView tv_no_data;
    /**
     * Full list from the latest load. FinanceListTask clears and refills it, and the search filter
     * reads it.
     */
    private ArrayList<FinanceModal> person = new ArrayList<FinanceModal>();
    /**
     * Filter result reused across keystrokes. It is cleared before each pass, so an adapter built
     * on it changes with it.
     */
    private ArrayList<FinanceModal> persontemp = new ArrayList<FinanceModal>();
    private EditText edt_search;
    private TextView empty_view;
    /**
     * Sent as retailer_id on every load. It stays empty if no id is stored in preferences.
     */
    private String retail_id = "";

    public FinanceFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_finance, container, false);
        my_recycler_view = (RecyclerView) view.findViewById(R.id.my_recycler_view);
        mySwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        tv_no_data = (TextView) view.findViewById(R.id.tv_no_data);
        pb = (ProgressBar) view.findViewById(R.id.pb);
        layoutManager = new LinearLayoutManager(getActivity());
        my_recycler_view.setLayoutManager(layoutManager);
        my_recycler_view.setHasFixedSize(true);
        // This first adapter wraps person, which stays empty until the first load finishes.
        mAdapter = new Finance(getActivity(), person);
        my_recycler_view.setAdapter(mAdapter);
        edt_search = (EditText) view.findViewById(R.id.edt_search);
        empty_view = (TextView) view.findViewById(R.id.empty_view);
        // Set the colors used in the progress animation
        mySwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary,
                R.color.colorPrimary,
                R.color.colorPrimary);
        // Read once per view creation, before onResume starts the first load. A changed preference
        // is picked up only when the view is rebuilt.
        retail_id = MySharedPrefs.getStringValue(MySharedPrefs.RETAILER_ID, "", getActivity());
        mySwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        loadFinanceList();
                    }
                }
        );
        edt_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text restores the full person list.
                if (s.length() != 0) {
                    persontemp.clear();
                    for (int i = 0; i < person.size(); i++) {
                        // A row matches when assigned_to, email or code_name starts with the typed
                        // text, ignoring case; null fields never match. For example, typing ab
                        // keeps a code_name of ABX1 but not XAB1.
                        if ((person.get(i).getAssigned_to() != null && person.get(i).getAssigned_to().toLowerCase().startsWith(s.toString().toLowerCase()))
                                || (person.get(i).getEmail() != null && person.get(i).getEmail().toLowerCase().startsWith(s.toString().toLowerCase()))
                                || (person.get(i).getCode_name() != null && person.get(i).getCode_name().toLowerCase().startsWith(s.toString().toLowerCase()))) {
                            persontemp.add(person.get(i));
                        }
                    }
                    // The search toggles empty_view, not tv_no_data, both for zero hits and for an
                    // empty full list.
                    if (persontemp.size() == 0) {
                        my_recycler_view.setVisibility(View.GONE);
                        empty_view.setVisibility(View.VISIBLE);
                    } else {
                        my_recycler_view.setVisibility(View.VISIBLE);
                        empty_view.setVisibility(View.GONE);
                    }
                    // A fresh adapter is built for every change of text rather than updating the
                    // old one.
                    mAdapter = new Finance(getActivity(), persontemp);
                    my_recycler_view.setAdapter(mAdapter);
                    mAdapter.notifyDataSetChanged();
                } else {
                    if (person.size() == 0) {
                        my_recycler_view.setVisibility(View.GONE);
                        empty_view.setVisibility(View.VISIBLE);
                    } else {
                        my_recycler_view.setVisibility(View.VISIBLE);
                        empty_view.setVisibility(View.GONE);
                    }
                    mAdapter = new Finance(getActivity(), person);
                    my_recycler_view.setAdapter(mAdapter);
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs the same filter as onTextChanged on the same text, so each edit filters
                // person twice and ends with the same list.
                if (s.length() != 0) {
                    persontemp.clear();
                    for (int i = 0; i < person.size(); i++) {
                        if ((person.get(i).getAssigned_to() != null && person.get(i).getAssigned_to().toLowerCase().startsWith(s.toString().toLowerCase()))
                                || (person.get(i).getEmail() != null && person.get(i).getEmail().toLowerCase().startsWith(s.toString().toLowerCase()))
                                || (person.get(i).getCode_name() != null && person.get(i).getCode_name().toLowerCase().startsWith(s.toString().toLowerCase()))) {
                            persontemp.add(person.get(i));
                        }
                    }
                    if (persontemp.size() == 0) {
                        my_recycler_view.setVisibility(View.GONE);
                        empty_view.setVisibility(View.VISIBLE);
                    } else {
                        my_recycler_view.setVisibility(View.VISIBLE);
                        empty_view.setVisibility(View.GONE);
                    }
                    mAdapter = new Finance(getActivity(), persontemp);
                    my_recycler_view.setAdapter(mAdapter);
                    mAdapter.notifyDataSetChanged();
                } else {
                    if (person.size() == 0) {
                        my_recycler_view.setVisibility(View.GONE);
                        empty_view.setVisibility(View.VISIBLE);
                    } else {
                        my_recycler_view.setVisibility(View.VISIBLE);
                        empty_view.setVisibility(View.GONE);
                    }
                    mAdapter = new Finance(getActivity(), person);
                    my_recycler_view.setAdapter(mAdapter);
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so coming back to this screen refreshes the list.
        loadFinanceList();
    }

    private void loadFinanceList() {
        // With no connection no task starts, and a long toast is shown instead.
        if (CommonMethod.isInternetAvailable(getActivity())) {
            // An AsyncTask instance can run only once, so each load builds a new one.
            FinanceListTask async = new FinanceListTask();
            async.execute();
        } else
            Toast.makeText(getActivity(), "No Internet Connection. Please Check Your Internet Connection", Toast.LENGTH_LONG).show();
    }
    /**
     * As an inner class, the task reads and writes the fragment's views, person and retail_id
     * directly.
     */
    public class FinanceListTask extends AsyncTask<String, String, JSONObject> {
        /**
         * Stays null if the post throws, which onPostExecute treats as a failed load.
         */
        JSONObject json;
        @Override
        protected void onPreExecute() {
            // Shows the spinner for loads started from onResume as well, not only for
            // pull-to-refresh.
            mySwipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("retailer_id", retail_id));
                // Any params passed to execute are ignored; the URL and id come from
                // CommonUtils.FinanceURL and retail_id.
                json = RestJsonClient.post(CommonUtils.FinanceURL, nameValuePairs);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            try {
                // The spinner is stopped first, so it ends even when parsing below throws.
                mySwipeRefreshLayout.setRefreshing(false);
                // pb is only ever hidden in this class, so it stays gone after the first load
                // whatever its outcome.
                pb.setVisibility(View.GONE);
                // Clears the list before parsing, so a failed or partly parsed response leaves no
                // old rows behind; the adapter is told at once.
                person.clear();
                mAdapter.notifyDataSetChanged();
                // A null result, for example after a network exception, leaves the list empty and
                // says so in tv_no_data.
                if (jsonObject != null) {
                    // A missing response key throws into the catch, leaving person empty and the
                    // list and tv_no_data visibility unchanged.
                    if (jsonObject.getString("response").equalsIgnoreCase("success")) {
                        // Each object in users becomes one FinanceModal, kept in array order.
                        JSONArray jsonArray = jsonObject.getJSONArray("users");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject json_data = jsonArray.getJSONObject(i);
                            FinanceModal model = new FinanceModal();
                            // getString throws if a key is missing, which ends the loop; rows
                            // parsed before that stay in person, and the catch tells the adapter.
                            model.setCode_id(json_data.getString("code_id"));
                            model.setCode_name(json_data.getString("code_name"));
                            model.setImei(json_data.getString("imei_no"));
                            model.setEmail(json_data.getString("email"));
                            model.setAssigned_to(json_data.getString("assigned_to"));
                            model.setStatus(json_data.getString("is_lock"));
                            model.setIs_fl_installed(json_data.getString("is_fl_installed"));
                            // getString returns a JSON null as the text null, hence the string
                            // comparison. An empty or null fl_version is stored as "0".
                            if(json_data.getString("fl_version")!=null&&!json_data.getString("fl_version").isEmpty()&&!json_data.getString("fl_version").equals("null")){
                                model.setFl_version(json_data.getString("fl_version"));
                            }else {
                                model.setFl_version("0");
                            }
                            // applock_status follows the same rule and defaults to "0".
                            if(json_data.getString("applock_status")!=null&&!json_data.getString("applock_status").isEmpty()&&!json_data.getString("applock_status").equals("null")){
                                model.setApplock_status(json_data.getString("applock_status"));
                            }else {
                                model.setApplock_status("0");
                            }
                            // used_date and, below, fullName default to an empty string rather
                            // than "0".
                            if(json_data.getString("used_date")!=null&&!json_data.getString("used_date").isEmpty()&&!json_data.getString("used_date").equals("null")){
                                model.setUsed_date(json_data.getString("used_date"));
                            }else {
                                model.setUsed_date("");
                            }
                            if(json_data.getString("fullName")!=null&&!json_data.getString("fullName").isEmpty()&&!json_data.getString("fullName").equals("null")){
                                model.setFullName(json_data.getString("fullName"));
                            }else {
                                model.setFullName("");
                            }
                            person.add(model);
                        }
                        // The adapter is rebuilt on person, so any text left in the search box
                        // stops filtering the list until it is edited again.
                        mAdapter = new Finance(getActivity(), person);
                        my_recycler_view.setAdapter(mAdapter);
                        mAdapter.notifyDataSetChanged();
                        my_recycler_view.setVisibility(View.VISIBLE);
                        tv_no_data.setVisibility(View.GONE);
                    } else {
                        // A non-success reply shows its message field. If that key is missing, the
                        // call throws into the catch with person already cleared.
                        my_recycler_view.setVisibility(View.GONE);
                        tv_no_data.setVisibility(View.VISIBLE);
                        tv_no_data.setText(jsonObject.getString("message"));
                    }
                } else {
                    my_recycler_view.setVisibility(View.GONE);
                    tv_no_data.setVisibility(View.VISIBLE);
                    tv_no_data.setText("Something went wrong");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // The list and tv_no_data keep whatever visibility the previous load left them in.
                mAdapter.notifyDataSetChanged();
            }
        }
    }
}
