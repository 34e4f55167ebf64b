/*
 * Builds the pop utility panel from the pop utility layout and wires its poll, survey and attend
 * buttons. Each click calls isRunningInBackground with this app's id. When that returns false, the
 * button opens its own custom-scheme URI through ACTION_VIEW; when it returns true, the button
 * finishes the stored context as an Activity. The context passed to the constructor is shared by
 * inflation, the listeners and the process check.
 */
package com.quavevex.tillionpanel.full.zenvitec;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenvitec.buzzad.benefit.pop.feedutility.PopUtilityLayoutHandler;
import com.quavevex.tillionpanel.full.BuildConfig;
import com.quavevex.tillionpanel.full.R;

import java.util.List;

public final class CustomPopUtilityLayoutHandler extends PopUtilityLayoutHandler {

    /**
     * The same context serves the inflater, startActivity and the finish cast, so it must be an
     * Activity for the finish branch to work.
     */
    private Context context;

    LinearLayout btn_poll;
    LinearLayout btn_survey;
    LinearLayout btn_attend;

    public CustomPopUtilityLayoutHandler(Context context) {
        super(context);
        this.context = context;
    }

    @NonNull
    @Override
    public View onCreateView(@Nullable ViewGroup parent) {
        FrameLayout view =
                (FrameLayout)
                        LayoutInflater.from(this.context).inflate(R.layout.activity_buzzvill_pop_utility, parent,false);

        btn_poll = view.findViewById(R.id.btn_poll);
        btn_survey = view.findViewById(R.id.btn_survey);
        btn_attend = view.findViewById(R.id.btn_attend);

        btn_poll.setOnClickListener(l -> {
            // A false result covers both a foreground process and no matching process, so either
            // case opens the URI. Only a listed, non-foreground main process leads to finish.
            if (CustomPopUtilityLayoutHandler.isRunningInBackground(context, BuildConfig.APPLICATION_ID) == false) {
                Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("dravolio://poll"));
                context.startActivity(it);
            } else {
                ((Activity)context).finish();
            }
        });

        btn_survey.setOnClickListener(l -> {
            if (CustomPopUtilityLayoutHandler.isRunningInBackground(context, BuildConfig.APPLICATION_ID) == false) {
                Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("dravolio://survey"));
                context.startActivity(it);
            } else {
                ((Activity)context).finish();
            }
        });

        btn_attend.setOnClickListener(l -> {
            if (CustomPopUtilityLayoutHandler.isRunningInBackground(context, BuildConfig.APPLICATION_ID) == false) {
                Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("dravolio://event/ingList"));
                context.startActivity(it);
            } else {
                ((Activity)context).finish();
            }
        });

        return view;
    }

    /**
     * Returns true only when a process named exactly packageName is listed with importance other
     * than IMPORTANCE_FOREGROUND. A process whose name adds a suffix such as ":remote" does not
     * match.
     */
    public static boolean isRunningInBackground(Context context, String packageName){

        try {
            // 현재 실행중인 App 프로세스들을 가져옴
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

            if (activityManager != null) {

                List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();

                // for문 순차 loop
                for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {

                    // foreground가 아닌 상태 조건
                    boolean isNotForeground = appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;

                    // packageName과 일치하는 경우
                    if (appProcess.processName.equals(packageName) && isNotForeground) {
                        return true;
                    }
                }
            }
        }catch (Exception e){
            // Any exception, including a null process list from getRunningAppProcesses reaching
            // the loop, is logged and leads to false.
            Log.d("TAG","error : "+ e.getMessage());
        }

        return false;
    }
}
