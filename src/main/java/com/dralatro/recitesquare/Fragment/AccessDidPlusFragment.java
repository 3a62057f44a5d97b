/*
 * Shows the child's own rating for a work, taken from the fragment arguments. Two buttons post to
 * the default EventBus: one to rate again, carrying the same rating, and one to show the work's
 * totals.
 */
package com.dralatro.recitesquare.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dralatro.recitesquare.Eventbus.EventBusUtil;
import com.dralatro.recitesquare.R;

import org.greenrobot.eventbus.EventBus;

/**
 * 已评价：显示自己给的星数，可以重新评价。
 */
public class AccessDidPlusFragment extends Fragment {

    /**
     * @param stat the child's own rating, one to five stars
     */
    public static AccessDidPlusFragment newInstance(String stat) {
        // The rating goes into the arguments, which Android keeps when the fragment is recreated.
        AccessDidPlusFragment fragment = new AccessDidPlusFragment();
        Bundle args = new Bundle();
        args.putString("stat", stat);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_access_did, container, false);
        String stat = requireArguments().getString("stat");
        ((TextView) view.findViewById(R.id.access_mine)).setText(getString(R.string.access_mine, stat));
        // again is true here. The rating panel's submit posts the same event with again set to
        // false.
        view.findViewById(R.id.access_again).setOnClickListener(v ->
                EventBus.getDefault().post(new EventBusUtil.AccessPlusEvent(true, stat)));
        view.findViewById(R.id.access_total).setOnClickListener(v ->
                EventBus.getDefault().post(new EventBusUtil.ChangeStateEvent(true)));
        return view;
    }
}
