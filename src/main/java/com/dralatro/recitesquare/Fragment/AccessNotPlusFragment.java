/*
 * Lets the child rate a work from one to five stars. submit checks for a network connection and a
 * nonzero rating. It then sends work_id and rating as multipart parts with the common query map.
 * On success it posts an AccessPlusEvent with again set to false and the rating as text. A totals
 * button posts ChangeStateEvent(true), as the already-rated panel does.
 */
package com.dralatro.recitesquare.Fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import androidx.fragment.app.Fragment;

import com.dralatro.recitesquare.Eventbus.EventBusUtil;
import com.dralatro.recitesquare.R;
import com.dralatro.recitesquare.Tools.MyFactory;
import com.dralatro.recitesquare.module.api.CommonQueryMap;
import com.dralatro.recitesquare.module.api.ReciteApi;
import com.dralatro.recitesquare.module.api.RetrofitManager;
import com.dralatro.recitesquare.util.Toasty;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import okhttp3.RequestBody;

/**
 * 评价：给还没评价过的作品打一到五星，提交后换成“已评价”。
 */
public class AccessNotPlusFragment extends Fragment {

    public static AccessNotPlusFragment newInstance(int workId) {
        AccessNotPlusFragment fragment = new AccessNotPlusFragment();
        Bundle args = new Bundle();
        args.putInt("work_id", workId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_access_not, container, false);
        RatingBar stars = view.findViewById(R.id.access_stars);
        // The int cast drops any half star: 3.5 is sent as 3, and 0.5 becomes 0, which submit
        // rejects.
        view.findViewById(R.id.access_submit).setOnClickListener(v -> submit((int) stars.getRating()));
        view.findViewById(R.id.access_total).setOnClickListener(v ->
                EventBus.getDefault().post(new EventBusUtil.ChangeStateEvent(true)));
        return view;
    }

    @SuppressLint("CheckResult")
    private void submit(int rating) {
        // The network check comes first, so with no connection a zero rating shows the no-network
        // toast rather than the pick-a-rating one.
        if (!MyFactory.checkNetworkConnection(requireContext())) {
            Toasty.showToast(getContext(), R.string.wrap_wrapper_no_net);
            return;
        }
        if (rating == 0) {
            Toasty.showToast(getContext(), R.string.access_pick);
            return;
        }
        HashMap<String, RequestBody> parts = new HashMap<>();
        RetrofitManager.Companion.addMultiPart(parts, "work_id", String.valueOf(requireArguments().getInt("work_id")));
        RetrofitManager.Companion.addMultiPart(parts, "rating", String.valueOf(rating));
        // The request runs on the io scheduler and its outcome is handled on the main thread. The
        // reply body is not read: success alone posts the event, and any error shows a toast.
        ReciteApi.INSTANCE.getServer().requestAccess(CommonQueryMap.INSTANCE.get(), parts)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(body -> EventBus.getDefault().post(new EventBusUtil.AccessPlusEvent(false, String.valueOf(rating))),
                        e -> Toasty.showToast(getContext(), R.string.net_error2));
    }
}
