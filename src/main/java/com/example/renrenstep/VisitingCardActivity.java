/*
 * Shows a user's card: the nickname and avatar come from the launching Intent, and distance and
 * calories come from a web request. onCreate runs initView, initData and initEvent in that order.
 * initData loads the signed-in user's friend rows into mlist before choosing the button label, and
 * doAddOrChat later reuses that list to open a chat or a friend request. A successful friend
 * request returns through onActivityResult, which shows a countdown dialog and closes the card
 * after three seconds. The theme resources all come from the stored gender preference.
 */
package com.example.renrenstep;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import bean.Customer;

import comm.BaseAsyncTask;
import comm.HttpType;

import helper.BGHelper;
import helper.ImageLoadAsy;
import helper.SPHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import view.CircleImageView;

/**
 * 用户名片界面
 * */
public class VisitingCardActivity extends MyBaseActivity implements
		View.OnClickListener 
{
	private RelativeLayout layout_actionbar;
	private LinearLayout ll_exit;
	private LinearLayout ll_more;
	private LinearLayout honor_hall;// 排名
	private CircleImageView iv_avatar;// 个人头像
	private TextView tv_username;// 个人昵称
	private TextView tv_calorie;// 个人卡路里
	private TextView tv_distance;
	private ImageView iv_hononr_icon;
	private String picName;

	private String currentUserMid;// 当前登录用户的mid
	/**
	 * Stays 0 when the Intent lacks the extra, and is used both for display and for the requests
	 * below.
	 */
	private long mid; // 从Intent中获取的用户或者好友的mid
	private String username;
	private Button btn_addchat;
	
	//如何进入到这里的
	private Intent intent;
	// 获取好友数据库
	private List<Customer> mlist;

	/**
	 * Holds only the id; it is what NewFriendApplyActivity receives under "key".
	 */
	private Customer user;
	/**
	 * Kept as a field so the delayed Runnable in onActivityResult can dismiss the dialog that
	 * alterRest created.
	 */
	private Dialog mindialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_visit_card);
		initView();
		initData();
		initEvent();
	}

	// 组件初始化
	private void initView() {
		 ll_exit = 	(LinearLayout) findViewById(R.id.ll_exit); 
		 ll_more = 	(LinearLayout) findViewById(R.id.ll_more);
		 
		honor_hall = (LinearLayout) findViewById(R.id.honor_hall);
		iv_avatar = (CircleImageView) findViewById(R.id.iv_avatar);
		tv_username = (TextView) findViewById(R.id.tv_username);
		tv_calorie = (TextView) findViewById(R.id.tv_calorie);
		tv_distance = (TextView) findViewById(R.id.tv_distance);
		iv_hononr_icon = (ImageView) findViewById(R.id.iv_hononr_icon);
		btn_addchat = (Button) findViewById(R.id.btn_add);
		layout_actionbar=(RelativeLayout) findViewById(R.id.layout_actionbar);
		
		// Falls back to the man string, so BGHelper always receives a gender value to choose
		// colors from.
		String sex = SPHelper.getDetailMsg(this, "gender", getString(R.string.appsex_man));
		
		layout_actionbar.setBackgroundResource(BGHelper.setBackground(this, sex));
		btn_addchat.setBackgroundResource(BGHelper.setButtonBackgroud(this, sex));
		tv_distance.setTextColor(BGHelper.getColor(this, sex));
		tv_calorie.setTextColor(BGHelper.getColor(this, sex));
		iv_hononr_icon.setImageResource(BGHelper.setButtonHonor(this, sex));
	}

	private void initEvent() 
	{
		btn_addchat.setOnClickListener(this);
		honor_hall.setOnClickListener(this);
		ll_exit.setOnClickListener(this);
		ll_more.setOnClickListener(this);
	}

	private void initData() 
	{
	
		// Must be read before getFriendsList, whose query is built from currentUserMid.
		currentUserMid = SPHelper.getBaseMsg(this, "mid", "0");
		getFriendsList();
		intent = getIntent();
		mid = intent.getLongExtra("visitcard_mid", 0);
		username = intent.getStringExtra("visitcard_nc");
		picName = intent.getStringExtra("visitcard_pic");
		//获取公里、卡路里
				getData();
		// Compared as strings, so your own card hides the button. With both values at their
		// defaults ("0" and 0), the button is hidden too.
		if(currentUserMid.equals(String.valueOf(mid))){
			btn_addchat.setVisibility(View.GONE);
		}else if(isMyFriend(mlist, String.valueOf(mid))){
			btn_addchat.setText(R.string.talktitle);
		}else{
			btn_addchat.setText(R.string.addfriendbtntxt);
		}
		tv_username.setText(username);
		
		user = new Customer();
		// Narrowed to int, the same width getConversationId and isMyFriend compare against.
		user.setId((int) mid);
		
		new ImageLoadAsy(new ImageLoadAsy.ImageLodeCallback(){

			@Override
			public void handler(Bitmap map) {
				// A null bitmap leaves the layout's default avatar in place.
				if(map!=null){
					iv_avatar.setImageBitmap(map);
				}
			
			}
			
		}, "http://assets.service.example/mem/"+picName).execute(picName);
		
	}

	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
			case R.id.ll_exit:
				this.onBackPressed();
			break;
	
			case R.id.honor_hall:
				Intent intent = new Intent(this, HonorHallActivity.class);
				// Sent as a long extra, matching the type read from visitcard_mid.
				intent.putExtra("mid", mid);// 传递该用户的mid
				startActivity(intent);
			break;
	
			case R.id.btn_add:
				
				doAddOrChat();
			break;
			}
	}
	
	 @Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	    {
	    	// Request code 100 matches the friend request launch. A resultCode of 0 is
	    	// RESULT_CANCELED, so only the "ok" extra marks success. On success the countdown
	    	// dialog shows; after three seconds it is dismissed and this card closes.
	    	if(requestCode==100&&resultCode==0)
	    	{
	    		if(data!=null&&"ok".equals(data.getStringExtra("key")))
	    		{
	    			alterRest();
	    			new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							mindialog.dismiss();
							VisitingCardActivity.this.finish();
						}
					}, 3000);
	    			
	    		}
	    	}
	    }

	 /**
	  * Builds a centered, untitled dialog from cutdown_pg that outside touches cannot cancel. The
	  * window attributes are read and written back unchanged.
	  */
	 void alterRest() {


			mindialog = new Dialog(VisitingCardActivity.this, R.style.loading_dialog);
			mindialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mindialog.setCanceledOnTouchOutside(false);

			mindialog.setContentView(LayoutInflater.from(VisitingCardActivity.this).inflate(
					R.layout.cutdown_pg, null));
			WindowManager.LayoutParams lp = mindialog.getWindow().getAttributes();

			WindowManager m = (WindowManager) getSystemService(WINDOW_SERVICE);

			mindialog.getWindow().setGravity(Gravity.CENTER);

			mindialog.getWindow().setAttributes(lp);

			mindialog.show();
		}

	private void doAddOrChat() {

		// Decided at click time from the list loaded in onCreate, so a friendship added elsewhere
		// since then is not seen.
		if (isMyFriend(mlist, String.valueOf(mid))) {

			Intent intent = new Intent(VisitingCardActivity.this,
					TalkingActivity.class);
			intent.putExtra("title", username);
			intent.putExtra("converid", getConversationId((int)mid));

			startActivity(intent);

		} else {

			Intent intent = new Intent(VisitingCardActivity.this,
					NewFriendApplyActivity.class);

			intent.putExtra("key", user);

			// Request code 100 is the value onActivityResult checks for.
			startActivityForResult(intent, 100);
		}

	}

	// 会话id:较小的mid在前
	String getConversationId(int pid) {
		String converId = "";
		// The smaller id comes first: myid 12 with pid 7 gives "7:12", and pid 30 gives "12:30".
		// Equal ids take the else branch, giving "12:12".
		int myid = Integer.parseInt(currentUserMid);
		if (pid > myid) {
			converId = myid + ":" + pid;
		} else {
			converId = pid + ":" + myid;
		}

		return converId;
	}

	void getFriendsList() {

		mlist = new ArrayList<Customer>();

		// Only rows of type 'old' owned by the current user count as friends; the value is
		// inserted directly into the SQL text.
		String sql = "select * from apm_sys_friend where " + "idcd='"
				+ currentUserMid + "' and typ='old'";
		db.open();
		Cursor cur = db.query(sql);
		// Each row becomes a Customer carrying avatar, nickname and id; the cursor and connection
		// are closed after the loop.
		while (cur.moveToNext()) {

			Customer cus = new Customer();
			cus.setAvatar(cur.getString(cur.getColumnIndex("acvtor")));
			cus.setNc(cur.getString(cur.getColumnIndex("nc")));
			cus.setId(cur.getInt(cur.getColumnIndex("mid")));
			mlist.add(cus);
		}
		cur.close();
		db.close();

	}

	public void getData() 
	{
		HashMap<String, Object> maps=new HashMap<String,Object>();
		// The viewed user's mid is the only request parameter.
		maps.put("mid",mid);
		
		new BaseAsyncTask("http://www.service.example/api/game/get_mem_his_data", maps, HttpType.Get, "", this)
		{

			@Override
			public void handler(String param) 
			{
				try 
				{
					// A null response is ignored, leaving both text views unchanged.
					if(param!=null)
					{
						JSONObject jsonObject=new JSONObject(param);
						
						int status=jsonObject.getInt("status");
						String description=jsonObject.getString("description");
						if(status==0)
						{
							
							String distance=jsonObject.getString("distance");
							String calories=jsonObject.getString("calories");
							
							DecimalFormat df=new DecimalFormat(".00");
							DecimalFormat df_s=new DecimalFormat("0.00");
							
							// Zero shows a plain "0". For values from 1 to 999 the "0.00" pattern
							// keeps the leading zero: 500 / 1000 gives "0.50", where ".00" would
							// give ".50". Larger values use ".00": 2500 gives "2.50". Negative
							// values also fall to the last branch.
							long dis=Long.valueOf(distance);
							if(dis==0)
							{
								tv_distance.setText("0"+getResources().getString(R.string.miles));
							}
							else if(dis>0&&dis<1000)
							{
								tv_distance.setText(df_s.format(Float.valueOf(distance)/1000)+getResources().getString(R.string.miles));
							}
							else
							{
								tv_distance.setText(df.format(Float.valueOf(distance)/1000)+getResources().getString(R.string.miles));
							}
							// Calories are shown exactly as returned, followed by the unit string.
							tv_calorie.setText(calories+getResources().getString(R.string.cal_unit));
							
							
						}
						
						else
						{
							// A nonzero status shows the server's own description.
							Toast.makeText(VisitingCardActivity.this, description, Toast.LENGTH_LONG).show();
						}
					}
				} 
				catch (JSONException e) 
				{
					// Malformed JSON, or a missing status, description, distance or calories key,
					// lands here with a generic error message.
					Toast.makeText(VisitingCardActivity.this, getResources().getString(R.string.wangluoyic), Toast.LENGTH_LONG).show();
					
				}
			}
		}.execute("");
	
	
	}

	/**
	 * A linear scan that compares each id's string form with mid. It stops at the first match, and
	 * an empty list gives false.
	 */
	boolean isMyFriend(List<Customer> friends, String mid) {
		boolean flag = false;
		for (Customer customer : friends) {

			if (String.valueOf(customer.getId()).equals(mid)) {
				flag = true;
				break;
			}
		}

		return flag;

	}
}
