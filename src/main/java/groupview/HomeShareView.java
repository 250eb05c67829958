/*
 * Builds a sliding share panel that shows a step summary card (total, fastest steps, date, name,
 * avatar) and shares an image of that panel to SINA, WeChat or WeChat Moments. setData and
 * setThume fill and theme widgets that findView has bound, so findView must run first. Each share
 * button calls hide, renders the root view to a bitmap, configures the static
 * MainActivity.mController with that image and posts it, then calls show to restore the controls.
 * A visit key is recorded for each target.
 */
package groupview;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bean.ShareData;

import com.example.renrenstep.MainActivity;
import com.example.renrenstep.R;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import comm.CommHelper;

import helper.BGHelper;
import helper.SPHelper;

import manager.Toast;

import utils.BitmapUtil;

import view.CircleImageView;

/**
 * The holder is its own click listener for the three share icons, and onClick dispatches on the
 * view id.
 */
public class HomeShareView extends SlidingMenuViewHolder implements View.OnClickListener {
    //分享的布局
    private TextView stotal;
    private TextView sfast;
    private CircleImageView simg;
    private TextView sname;
    private TextView stimer;
    /**
     * Loading dialog built anew for each share; only wechat shows it, and its completion callback
     * dismisses it.
     */
    private Dialog dialog;
    private LinearLayout ll_exit_share;
    private LinearLayout share_body;
    private RelativeLayout share_actionbar;
    private TextView tv_title;
    private TextView tv_share;
    private ImageView iv_sina;
    private ImageView iv_wechat;
    /**
     * Made visible only while the bitmap is taken, so it shows in the shared image but not in the
     * live panel.
     */
    private LinearLayout layouterweima;
    private ImageView iv_wxcircle;
    /**
     * Root of the inflated layout, kept by findView; every share path renders this whole view into
     * the shared bitmap.
     */
    private View view;


    public HomeShareView(Activity context, InfoViewBuilder.EventListener listener) {
        super(context, listener);
    }

    @Override
    protected int getLayoutID() {
        return R.layout.sliding_share;
    }

    @Override
    protected int getCancelID() {
        return R.id.ll_exit_share;
    }

    /**
     * Requires findView to have bound the widgets, or these calls throw NullPointerException;
     * numbers become text by concatenating with an empty string.
     */
    public void setData(ShareData pdata) {
        stotal.setText(pdata.getTotal() + "");
        sfast.setText(pdata.getFaststep() + "");
        stimer.setText(pdata.getDate());
        sname.setText(pdata.getNm());
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 2 halves width and height, so a 400x400 avatar decodes as 200x200, a
        // quarter of the memory.
        options.inSampleSize = 2;
        Bitmap bitmap = BitmapFactory.decodeFile(pdata.getAvator(), options);
        // decodeFile returns null when the file can't be read or decoded, and the previous image
        // is then left in place.
        if (null != bitmap) {
            simg.setImageBitmap(bitmap);
        }
    }

    public void setThume(String gender) {

        // Both backgrounds come from BGHelper keyed by gender, so the action bar and card body
        // change together.
        share_actionbar.setBackgroundResource(BGHelper.setBackground(context, gender));
        share_body.setBackgroundResource(BGHelper.setShare(context, gender));
    }


    @Override
    protected void findView(View rootView) {
        view = rootView;

        tv_title = (TextView) rootView.findViewById(R.id.tv_title);
        tv_share = (TextView) rootView.findViewById(R.id.tv_share);
        iv_sina = (ImageView) rootView.findViewById(R.id.iv_sina);
        iv_wechat = (ImageView) rootView.findViewById(R.id.iv_wechat);
        layouterweima = (LinearLayout) rootView.findViewById(R.id.worldperson);
        iv_wxcircle = (ImageView) rootView.findViewById(R.id.iv_wxcircle);
        share_body = (LinearLayout) rootView.findViewById(R.id.layout_body);
        share_actionbar = (RelativeLayout) rootView.findViewById(R.id.layout_actionbar);
        stotal = (TextView) rootView.findViewById(R.id.stotalstep);
        sfast = (TextView) rootView.findViewById(R.id.sfaststep);
        sname = (TextView) rootView.findViewById(R.id.tv_name);
        stimer = (TextView) rootView.findViewById(R.id.tv_time);
        simg = (CircleImageView) rootView.findViewById(R.id.icon);
        ll_exit_share = (LinearLayout) rootView.findViewById(R.id.ll_exit_share);
        // Only the three share icons get this listener; the exit layout is not wired here.
        iv_sina.setOnClickListener(this);
        iv_wechat.setOnClickListener(this);
        iv_wxcircle.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Any id other than the three icons falls through to default and does nothing.
        switch (v.getId()) {
            case R.id.iv_wechat:
                wechat();
                break;
            case R.id.iv_sina:
                sina();
                break;
            case R.id.iv_wxcircle:
                wxcircle();
                break;
            default:
                break;
        }
    }

    /**
     * Used by sina and wxcircle: posts the content already set on the controller and shows a
     * success toast only for code 200; any other code passes silently.
     */
    void postshare(UMSocialService mController, SHARE_MEDIA media) {
        mController.postShare(context, media, new SocializeListeners.SnsPostListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
                if (eCode == 200) {
                    Toast.makeText(context, context.getString(R.string.sharesuceess), 2000).show();
                }
            }
        });
    }

    public void sina() {
        // Controls are hidden before the bitmap is taken, so the shared image holds the card and
        // the extra layout without titles, buttons or the exit control.
        hide();
        // The cast requires the holder's activity to be a MainActivity; any other activity throws
        // ClassCastException here.
        MainActivity context = (MainActivity) this.context;
        dialog = CommHelper.createLoadingDialog(this.context, "", SPHelper.getDetailMsg(this.context, "gender", "M"));
        // 配置分享内容
        Bitmap bitmap = BitmapUtil.createViewBitmap(view);

        // mController is a static service shared by all three share paths, so each path sets its
        // own image and config before posting.
        UMSocialService mController = MainActivity.mController;
        mController.setShareImage(new UMImage(this.context, bitmap));
        mController.getConfig().closeToast();
        mController.getConfig().setSinaCallbackUrl("http://sns.whalecloud.com/sina2/callback");
        mController.getConfig().setSsoHandler(new SinaSsoHandler());
        postshare(mController, SHARE_MEDIA.SINA);
        // Recorded as soon as the post is issued, whatever the outcome, unlike wechat, which
        // records only on code 200.
        CommHelper.insert_visit(this.context, "weibopg");
        // Controls come back right after postShare is called.
        show();
    }

    public void wechat() {
        hide();
        // With a null context nothing is shared, but show below still restores the controls.
        if (null != this.context) {

            dialog = CommHelper.createLoadingDialog(this.context, "", SPHelper.getDetailMsg(this.context, "gender", "M"));
            dialog.show();
            MainActivity context = (MainActivity) this.context;
            String appID = "YOUR_WEIXIN_APP_ID";
            String appSecret = "YOUR_WEIXIN_APP_SECRET";
            // A WeChat handler is registered with the SDK on every tap, before the content is set.
            new UMWXHandler(this.context, appID, appSecret).addToSocialSDK();
            UMSocialService mController = MainActivity.mController;
            WeiXinShareContent weixinContent = new WeiXinShareContent();
            weixinContent.setShareImage(new UMImage(this.context, BitmapUtil.createViewBitmap(view)));
            mController.setShareMedia(weixinContent);
            mController.getConfig().closeToast();
            mController.postShare(this.context, SHARE_MEDIA.WEIXIN, new SocializeListeners.SnsPostListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
                    // The dialog is dismissed whatever the result code.
                    dialog.dismiss();
                    // Only code 200 records the visit and shows the toast, and the callback checks
                    // the context again before using it.
                    if (eCode == 200) {

                        if (null != HomeShareView.this.context) {
                            CommHelper.insert_visit(HomeShareView.this.context, "weixinpg");
                            Toast.makeText(HomeShareView.this.context, HomeShareView.this.context.getResources().getString(R.string.share_success), 2000).show();

                        }
                    }

                }
            });

        }
        show();
    }
    private void wxcircle() {
        hide();

        if (null != this.context) {

            dialog = CommHelper.createLoadingDialog(this.context, "", SPHelper.getDetailMsg(this.context, "gender", "M"));
            MainActivity context = (MainActivity) this.context;
            UMWXHandler wxCircleHandler = new UMWXHandler(this.context, "YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
            wxCircleHandler.showCompressToast(false);
            // setToCircle(true) points this handler at the circle target matching
            // SHARE_MEDIA.WEIXIN_CIRCLE rather than a chat; the compress toast is turned off.
            wxCircleHandler.setToCircle(true);
            wxCircleHandler.addToSocialSDK();
            UMSocialService mController = MainActivity.mController;
            CircleShareContent circleShareContent = new CircleShareContent();
            circleShareContent.setShareImage(new UMImage(this.context, BitmapUtil.createViewBitmap(view)));
            mController.setShareMedia(circleShareContent);
            mController.getConfig().closeToast();
            // The visit is recorded before posting, regardless of the result.
            CommHelper.insert_visit(this.context, "friendpg");
            postshare(mController, SHARE_MEDIA.WEIXIN_CIRCLE);
        }
        show();

    }

    /**
     * Removes titles, icons and the exit control with GONE and reveals layouterweima; show
     * reverses each step.
     */
    void hide() {
        ll_exit_share.setVisibility(View.GONE);
        tv_title.setVisibility(View.GONE);
        tv_share.setVisibility(View.GONE);
        iv_wechat.setVisibility(View.GONE);
        iv_sina.setVisibility(View.GONE);
        iv_wxcircle.setVisibility(View.GONE);
        layouterweima.setVisibility(View.VISIBLE);
    }

    void show() {
        ll_exit_share.setVisibility(View.VISIBLE);
        tv_title.setVisibility(View.VISIBLE);
        tv_share.setVisibility(View.VISIBLE);
        iv_wechat.setVisibility(View.VISIBLE);
        iv_sina.setVisibility(View.VISIBLE);
        iv_wxcircle.setVisibility(View.VISIBLE);
        // INVISIBLE keeps layouterweima's space in the live layout, whereas hide removes the
        // controls entirely with GONE.
        layouterweima.setVisibility(View.INVISIBLE);
    }
}
