/*
 * Shows a leader screen whose enter button resets two stored flags, then opens the main screen or
 * a hint screen depending on whether every permission PermissionHelper lists is already granted.
 */
package fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.example.renrenstep.AppActivity;
import com.example.renrenstep.HintActivity;
import com.example.renrenstep.R;

import comm.CommHelper;
import comm.PermissionHelper;

import helper.SPHelper;

public class LeaderFragment2  extends Fragment {

    View view;
    private  Button bt_enter;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
         // Inflating with a null parent means the layout params on the XML root are ignored.
         view = inflater.inflate(R.layout.fragment_leader2, null);
        bt_enter = (Button) view.findViewById(R.id.bt_enter);
        bt_enter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                // Both flags are reset to 0 on every tap, before the permission check and
                // navigation.
                SPHelper.setBaseMsg(getActivity(),"login",0);
                SPHelper.setBaseMsg(getActivity(),"ischecked",0);
            if (CommHelper.hasAllPermin(new PermissionHelper(getActivity()).getPermin(),getActivity()))
                {
                    intent=new Intent(getActivity(), AppActivity.class);
                }else {
                    intent=new Intent(getActivity(), HintActivity.class);
                }

                getActivity().startActivity(intent);
                // Finishing the host activity after starting the next one keeps the leader screen
                // off the back stack.
                getActivity().finish();


            }
        });
        return view;

    }
}
