/*
 * Runs the main screen. Five tab layouts switch one content container between five fragments, and
 * the active tab's icon and label are recoloured. onCreate starts a server version check, binds
 * the views, wires the click listeners and adds every fragment hidden before showing the money
 * tab. A tab click greys the tab whose fragment is still visible, hides every fragment, shows the
 * chosen one and highlights its tab. The back key never closes the screen at once: a first press
 * sets the isExit flag, a timer clears it after two seconds, and a second press while it is set
 * ends the process.
 */
package com.caldatra.app.activity;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caldatra.app.AppManager;
import com.caldatra.app.R;
import com.caldatra.app.SingleVolleyRequestQueue;
import com.caldatra.app.fragment.ApprenticeFragment;
import com.caldatra.app.fragment.CashFragment;
import com.caldatra.app.fragment.CommissionFragment;
import com.caldatra.app.fragment.MoneyFragment;
import com.caldatra.app.fragment.MyFragment;
import com.caldatra.app.util.CustomRequest;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements View.OnClickListener {

    private ImageView moneyImageView, myImageView, apprenticeImageView,
            commisionImageView, cashImageView;
    private TextView moneyTextView, myTextView, apprenticeTextView,
            commisionTextView, cashTextView;

    /**
     * One instance per tab is created with the activity and reused for every switch, so each
     * fragment keeps its state while hidden; changeTabStyle tells them apart only by their class.
     */
    private Fragment moneyFragment = new MoneyFragment();
    private Fragment apprenticeFragment = new ApprenticeFragment();
    private Fragment cashFragment = new CashFragment();
    private Fragment myFragment = new MyFragment();
    private Fragment commisionFragment = new CommissionFragment();
    private FrameLayout moneyLayout, myLayout, apprenticeLayout, commisionLayout, cashLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The tabs are this instance's fields, so fragments of an earlier instance are not
        // restored beside them.
        super.onCreate(null);
        setContentView(R.layout.activity_main);
        // The request is asynchronous, so the views and fragments below are built anyway, and the
        // activity only closes later, when a matching response arrives.
        isfinish();
        AppManager.getAppManager().addActivity(this);
        // initView must run first, because initOnclik and the tab methods use the fields it fills
        // and would throw NullPointerException on null views.
        initView();
        initOnclik();
        initFragment();

    }

    public void initView() {
        moneyLayout = (FrameLayout) findViewById(R.id.money_layout);
        apprenticeLayout = (FrameLayout) findViewById(R.id.apprentice_layout);
        cashLayout = (FrameLayout) findViewById(R.id.cash_layout);
        myLayout = (FrameLayout) findViewById(R.id.my_layout);
        commisionLayout = (FrameLayout) findViewById(R.id.commision_layout);
        moneyTextView = (TextView) findViewById(R.id.money_text);
        apprenticeTextView = (TextView) findViewById(R.id.apprentice_text);
        cashTextView = (TextView) findViewById(R.id.cash_text);
        myTextView = (TextView) findViewById(R.id.my_text);
        commisionTextView = (TextView) findViewById(R.id.commision_text);
        moneyImageView = (ImageView) findViewById(R.id.money_img);
        apprenticeImageView = (ImageView) findViewById(R.id.apprentice_img);
        cashImageView = (ImageView) findViewById(R.id.cash_img);
        myImageView = (ImageView) findViewById(R.id.my_img);
        commisionImageView = (ImageView) findViewById(R.id.commision_img);
    }

    public void initOnclik() {
        moneyLayout.setOnClickListener(this);
        apprenticeLayout.setOnClickListener(this);
        cashLayout.setOnClickListener(this);
        myLayout.setOnClickListener(this);
        commisionLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the five tab layouts get this listener; any other id falls through the switch and
        // does nothing.
        switch (v.getId()) {
            case R.id.money_layout:
                clickTab(moneyFragment);
                break;
            case R.id.commision_layout:
                clickTab(commisionFragment);
                break;
            case R.id.apprentice_layout:
                clickTab(apprenticeFragment);
                break;
            case R.id.cash_layout:
                clickTab(cashFragment);
                break;
            case R.id.my_layout:
                clickTab(myFragment);
                break;
        }

    }

    public void initFragment() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // The isAdded check keeps the same instance from being added twice, which
        // FragmentTransaction rejects with an IllegalStateException.
        if (!moneyFragment.isAdded()) {
            transaction.add(R.id.content, moneyFragment);
            transaction.hide(moneyFragment);
        }

        if (!commisionFragment.isAdded()) {
            transaction.add(R.id.content, commisionFragment);
            transaction.hide(commisionFragment);
        }


        if (!apprenticeFragment.isAdded()) {
            transaction.add(R.id.content, apprenticeFragment);
            transaction.hide(apprenticeFragment);
        }


        if (!cashFragment.isAdded()) {
            transaction.add(R.id.content, cashFragment);
            transaction.hide(cashFragment);
        }

        if (!myFragment.isAdded()) {
            transaction.add(R.id.content, myFragment);
            transaction.hide(myFragment);
        }
        // Operations in one transaction run in order, so hiding everything and then showing
        // moneyFragment leaves only the money tab visible on commit.
        hideAllFragment(transaction);
        transaction.show(moneyFragment);
        transaction.commit();
    }

    private void hideAllFragment(FragmentTransaction fragmentTransaction) {

        fragmentTransaction.hide(moneyFragment);
        fragmentTransaction.hide(apprenticeFragment);
        fragmentTransaction.hide(cashFragment);
        fragmentTransaction.hide(myFragment);
        fragmentTransaction.hide(commisionFragment);
    }

    private void clickTab(Fragment tabFragment) {
        // clearSeleted finds the current tab through isHidden, so it runs before this transaction
        // changes visibility. Example: with money shown, a click on cash greys money, hides all,
        // shows cash and highlights its tab; clicking the tab already shown greys it and then
        // highlights it again.
        clearSeleted();
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        hideAllFragment(fragmentTransaction);
        fragmentTransaction.show(tabFragment);
        fragmentTransaction.commit();
        changeTabStyle(tabFragment);
    }

    private void changeTabStyle(Fragment tabFragment) {
        // The checks are independent ifs on the fragment's class, so exactly one branch matches
        // for each of the five fields.
        if (tabFragment instanceof MoneyFragment) {
            moneyImageView.setImageResource(R.drawable.tab0_active);
            moneyTextView.setTextColor(getResources().getColor(R.color.bg_menu));

        }
        if (tabFragment instanceof CommissionFragment) {
            commisionImageView.setImageResource(R.drawable.tab1_active);
            commisionTextView.setTextColor(getResources().getColor(R.color.bg_menu));
        }

        if (tabFragment instanceof ApprenticeFragment) {
            // This tab sets the same drawable when active and when cleared, so only its label
            // colour marks the selection.
            apprenticeImageView.setImageResource(R.drawable.kn);
            apprenticeTextView.setTextColor(getResources().getColor(R.color.bg_menu));
        }
        if (tabFragment instanceof CashFragment) {
            cashImageView.setImageResource(R.drawable.tab3_active);
            cashTextView.setTextColor(getResources().getColor(R.color.bg_menu));
        }
        if (tabFragment instanceof MyFragment) {
            myImageView.setImageResource(R.drawable.tab4_active);
            myTextView.setTextColor(getResources().getColor(R.color.bg_menu));
        }


    }

    private void clearSeleted() {
        // Each fragment whose isHidden is false is greyed, which after a tab switch is the one tab
        // being left.
        if (!moneyFragment.isHidden()) {
            moneyImageView.setImageResource(R.drawable.tab0_grey);
            moneyTextView.setTextColor(Color.parseColor("#999999"));

        }
        if (!commisionFragment.isHidden()) {
            commisionImageView.setImageResource(R.drawable.tab1_grey);
            commisionTextView.setTextColor(Color.parseColor("#999999"));
        }

        if (!apprenticeFragment.isHidden()) {
            apprenticeImageView.setImageResource(R.drawable.kn);
            apprenticeTextView.setTextColor(Color.parseColor("#999999"));
        }
        if (!cashFragment.isHidden()) {
            cashImageView.setImageResource(R.drawable.tab3_grey);
            cashTextView.setTextColor(Color.parseColor("#999999"));
        }
        if (!myFragment.isHidden()) {
            myImageView.setImageResource(R.drawable.tab4_grey);
            myTextView.setTextColor(Color.parseColor("#999999"));
        }

    }

    /**
     * Set on the main thread by back presses and cleared on the Timer's own thread.
     */
    private boolean isExit = false;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // super.onKeyDown is never called, so neither the back key nor any other key gets the
        // activity's default handling here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitByDoubleClick();
            return false;
        }
        return false;
    }

    private void exitByDoubleClick() {
        // Example: a press at 0 s only shows the toast; a press at 1.5 s exits; if the second
        // press comes at 2.5 s the timer has already cleared the flag and the toast shows again.
        if (!isExit) {
            isExit = true;
            Toast.makeText(getApplicationContext(), "再按一次退出",
                    Toast.LENGTH_SHORT).show();
            // 利用Timer延迟恢复退出状态
            Timer tExit = new Timer();
            // Each first press starts a new Timer whose single task clears the flag after 2000 ms.
            tExit.schedule(new TimerTask() {
                               @Override
                               public void run() {
                                   isExit = false; // 取消退出
                               }
                           }, 2000
            ); // 如果2秒钟内没有按下返回键，则恢复
        } else {
            this.finish();
            // finish alone would only close this activity; System.exit(0) then ends the whole
            // process.
            System.exit(0);
        }
    }

    /**
     * 检查服务端返回的版本号，不为"2"时关闭页面
     */
    public void isfinish() {
        String url = "http://api.app.example?service=Default.Index";
        CustomRequest jsonObjectRequest = new CustomRequest(Request.Method.POST,
                url, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Any ret other than 200 is ignored and leaves the activity open.
                    int ret = response.getInt("ret");
                    if (ret == 200) {
                        JSONObject object = response.getJSONObject("data");
                        String version = object.getString("version");
                        if (!"2".equals(version)) {
                            finish();
                        }
                    }
                } catch (JSONException e) {
                    // A missing or mistyped ret, data or version field lands here and is only
                    // logged, so the activity stays open.
                    e.printStackTrace();
                }


            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or server failure only shows this toast; the activity is not closed,
                // so an unreachable server does not block use of the screen.
                Toast toast = Toast.makeText(getApplicationContext(),
                        "请检查服务器ip地址是否填写正确", Toast.LENGTH_SHORT);
                toast.show();
            }
        });
        SingleVolleyRequestQueue.getInstance(getApplicationContext())
                .addToRequestQueue(jsonObjectRequest);
    }
}
