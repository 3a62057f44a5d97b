/*
 * Shows how many people rated a work and its average stars, with a rate button that is hidden on
 * the user's own works. newInstance puts the work in the fragment's arguments, and onCreateView
 * reads it back to set up the button and ask the server for the work's assessment summary. The
 * request runs on the io scheduler, and its result or an error text is written to the stat view on
 * the main thread. Pressing the rate button only posts a ChangeStateEvent(false) on the default
 * EventBus.
 */
package com.dralatro.recitesquare.Fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dralatro.recitesquare.Data.Work;
import com.dralatro.recitesquare.Eventbus.EventBusUtil;
import com.dralatro.recitesquare.R;
import com.dralatro.recitesquare.module.api.CommonQueryMap;
import com.dralatro.recitesquare.module.api.ReciteApi;
import com.dralatro.recitesquare.util.Personal;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import java.util.Map;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * 总评：多少人评价、平均几星。自己的作品不能评价。
 */
public class AccessTotalFragment extends Fragment {

    /**
     * Stores the work under "work", the key onCreateView reads, so Work must be Serializable.
     */
    public static AccessTotalFragment newInstance(Work work) {
        AccessTotalFragment fragment = new AccessTotalFragment();
        Bundle args = new Bundle();
        args.putSerializable("work", work);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("CheckResult")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_access_total, container, false);
        // requireArguments throws if the fragment was made without newInstance's bundle.
        Work work = (Work) requireArguments().getSerializable("work");
        View rate = view.findViewById(R.id.access_rate);
        // GONE rather than INVISIBLE, so the layout takes back the button's space.
        rate.setVisibility(work.getUid().equals(Personal.INSTANCE.getAccessUid()) ? View.GONE : View.VISIBLE);
        rate.setOnClickListener(v -> EventBus.getDefault().post(new EventBusUtil.ChangeStateEvent(false)));
        TextView stat = view.findViewById(R.id.access_stat);
        // The common query parameters, with the work's id added as work_id.
        Map<String, Object> params = CommonQueryMap.INSTANCE.get();
        params.put("work_id", work.getWork_id());
        // Any failure goes to the error handler and shows net_error2: the request, a body that is
        // not JSON, or a missing "count" or "rating" (a throw in the success handler is routed
        // there too). Count 0 shows access_none; count 3 with rating "4.5" fills access_stat's two
        // arguments with 3 and "4.5".
        ReciteApi.INSTANCE.getServer().requestWorkAssess(params)
                .subscribeOn(Schedulers.io())
                .map(body -> new JSONObject(body.string()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(json -> stat.setText(json.getInt("count") == 0 ? getString(R.string.access_none)
                                : getString(R.string.access_stat, json.getInt("count"), json.getString("rating"))),
                        e -> stat.setText(R.string.net_error2));
        return view;
    }
}
