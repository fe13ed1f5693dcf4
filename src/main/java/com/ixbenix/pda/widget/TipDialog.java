/*
 * Dialog showing scrollable text and a notice whose two bracketed titles are clickable links. Each
 * link and each of the two buttons posts a MsgBean with its own code on the default EventBus, and
 * subscribers decide what happens next. The dialog cannot be closed by touching outside it or by
 * the back key, so the user closes it with a button.
 */
package com.ixbenix.pda.widget;

import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.ixbenix.pda.R;
import com.ixbenix.pda.bean.MsgBean;

import org.greenrobot.eventbus.EventBus;

public class TipDialog extends AlertDialog {
    /**
     * Used to resolve the link color.
     */
    private Context context;

    public TipDialog(@NonNull Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pop_tip);
        initView();
    }

    private void initView() {
        setCanceledOnTouchOutside(false);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }

        TextView tvContent = findViewById(R.id.tv_content);
        // Lets long content scroll inside the TextView instead of being cut off.
        tvContent.setMovementMethod(ScrollingMovementMethod.getInstance());

        TextView tvTip = findViewById(R.id.tv_tip);
        // The span offsets count characters of this text: 8 to 14 covers the first bracketed title
        // and 15 to 21 the second, brackets included, so changing the text means moving both
        // ranges.
        SpannableString spannableString = new SpannableString("您可以阅读完整版《用户协议》和《隐私政策》。");
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(context.getColor(R.color.colorPrimary));
                // Draws the link in the app's primary color without the default underline.
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(@NonNull View widget) {
                // Code 8196 belongs to the first link and 8197 to the second; 8198 and 8199 mark
                // the two buttons.
                EventBus.getDefault().post(new MsgBean(8196));
            }
        }, 8, 8 + 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(context.getColor(R.color.colorPrimary));
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(@NonNull View widget) {
                EventBus.getDefault().post(new MsgBean(8197));
            }
        }, 15, 15 + 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Without LinkMovementMethod the spans are drawn but never receive taps.
        tvTip.setMovementMethod(LinkMovementMethod.getInstance());
        tvTip.setText(spannableString);

        findViewById(R.id.tv_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses before posting, so the dialog is already closing when subscribers
                // receive the event.
                dismiss();
                EventBus.getDefault().post(new MsgBean(8198));
            }
        });

        findViewById(R.id.tv_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                EventBus.getDefault().post(new MsgBean(8199));
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;//让系统返回键无效
    }
}
