/*
 * Lets the user type a coupon code and redeem it, then returns to chat on success. A text watcher
 * shows the apply button only while the field has text. Tapping the button hides it, runs the
 * blocking Examify.applyCoupon call and shows it again if redemption fails. Back also leads to
 * chat, and the activity offers no options menu.
 */
package com.ralvotia.examifychat;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class CouponActivity extends BaseActivity {

    private Button btnApplyCoupon;
    private EditText inCouponCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon);

        inCouponCode = (EditText) findViewById(R.id.coupon_code);
        btnApplyCoupon = (Button) findViewById(R.id.btn_coupon_apply);

        // Keeps the apply button out of sight for an empty field, so an empty code cannot be
        // submitted by tapping; deleting the last character hides it again.
        inCouponCode.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) btnApplyCoupon.setVisibility(View.VISIBLE);
                else btnApplyCoupon.setVisibility(View.GONE);
            }
        });

        btnApplyCoupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String coupon = inCouponCode.getText().toString();
                // The button is hidden before the call and shown again only when applyCoupon
                // returns false, so after a successful redemption it stays hidden.
                v.setVisibility(View.GONE);
                if (Examify.applyCoupon(coupon)) {
                    _goToChat();
                }
                else v.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false tells Android not to display an options menu.
        return false;
    }

    @Override
    public void onBackPressed() {
        _goToChat();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
