/*
 * Shows a modal confirm dialog with a title, a message and up to two buttons, configured through
 * fluent setters that only store values. Views are looked up in onCreate, and refreshView copies
 * the stored values into them both at creation and on every show, so setters called between shows
 * take effect. Button clicks are forwarded to an optional OnClickBottomListener, and the click
 * handlers do not dismiss the dialog. Links in a plain-string message are rewritten by the static
 * helper so that they open in FullScreenWVActivity instead of using URLSpan's default handling.
 */
package cn.veldera.player.simple.toolkit;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.veldera.player.simple.FullScreenWVActivity;
import cn.veldera.player.simple.R;

public class DpsCommonDialog extends Dialog {
    private Button negtiveBn;
    private Button positiveBn;
    private TextView titleTv;
    private TextView messageTv;
    private String title;
    private String message;
    /**
     * Takes precedence over message in refreshView and is shown as given, without link rewriting
     * and without setting a movement method.
     */
    private Spanned htmlMessage;
    private String positive;
    private String negtive;
    /**
     * When true, refreshView hides the negative button and columnLineView; when false, it shows
     * both again.
     */
    private boolean isSingle = false;
    private View columnLineView;
    private LinearLayout commonDialogBtns;

    public DpsCommonDialog(Context context) {
        super(context, R.style.dpsCustomDialog);
    }

    /// 解析html格式字符串，并把链接用 FullScreenWVActivity 打开
    public static SpannableStringBuilder setTextLinkOpenByWebView(final Context context, String content) {
        // Empty input skips parsing and returns a builder of the content as is. If Html.fromHtml
        // yields a Spanned that is not a SpannableStringBuilder, the parsed result is dropped and
        // the raw content, tags included, is returned as well.
        if (!TextUtils.isEmpty(content)) {
            Spanned htmlSpanned = Html.fromHtml(content);
            if (htmlSpanned instanceof SpannableStringBuilder) {
                SpannableStringBuilder textBuilder = (SpannableStringBuilder) htmlSpanned;
                int textLength = textBuilder.length();
                URLSpan[] urlSpans = textBuilder.getSpans(0, textLength, URLSpan.class);
                if (urlSpans == null || urlSpans.length == 0) {
                    return textBuilder;
                }
                for (Object spanObj : urlSpans) {
                    // Start and end are read before removeSpan, because a removed span no longer
                    // reports its range; the ClickableSpan is then laid over the same characters.
                    // Example: '<a href=u>go</a> now' has a URLSpan over 0..2, which becomes a
                    // ClickableSpan over 0..2.
                    int spanStart = textBuilder.getSpanStart(spanObj);
                    int spanEnd = textBuilder.getSpanEnd(spanObj);
                    if (spanObj instanceof URLSpan) {
                        // Captured per span, so each ClickableSpan opens its own link; the
                        // activity receives it under the key "data_url".
                        final String url = ((URLSpan) spanObj).getURL();
                        textBuilder.removeSpan(spanObj);
                        textBuilder.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                Intent intent = new Intent(context, FullScreenWVActivity.class);
                                intent.putExtra("data_url",url);
                                context.startActivity(intent);
                            }
                        },spanStart,spanEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    }
                }
                return textBuilder;
            }
        }
        return new SpannableStringBuilder(content);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dps_common_dialog);
        // Touches outside do not close the dialog, so the buttons' listener decides what happens.
        setCanceledOnTouchOutside(false);
        // setContentView must come first so that findViewById finds the layout's views, and
        // initView must run before refreshView and initEvent, which both use the fields it fills.
        initView();
        refreshView();
        initEvent();
    }

    /**
     * 初始化界面的确定和取消监听器
     */
    private void initEvent() {
        //设置确定按钮被点击后，向外界提供监听
        positiveBn.requestFocus();
        positiveBn.setOnClickListener((v)-> {
            // The field is read at click time, so a listener set after creation still takes
            // effect; with no listener set, the click does nothing and the dialog stays open.
            if (onClickBottomListener != null) {
                onClickBottomListener.onPositiveClick();
            }
        });
        //设置取消按钮被点击后，向外界提供监听
        negtiveBn.setOnClickListener((v)-> {
            if (onClickBottomListener != null) {
                onClickBottomListener.onNegtiveClick();
            }
        });
    }

    /**
     * Needs the views from initView, so it only works once onCreate has run, which happens on the
     * first show. A null or empty title hides the title view. If neither htmlMessage nor a
     * non-empty message is set, messageTv keeps whatever text it had.
     */
    public void refreshView() {
        if (!TextUtils.isEmpty(title)) {
            titleTv.setText(title);
            titleTv.setVisibility(View.VISIBLE);
        } else {
            titleTv.setVisibility(View.GONE);
        }
        if (this.htmlMessage!=null) {
            messageTv.setText(htmlMessage);
        } else if (!TextUtils.isEmpty(this.message)) {
            SpannableStringBuilder builder  = setTextLinkOpenByWebView(getContext(),this.message);
            // LinkMovementMethod makes the ClickableSpans respond to taps.
            messageTv.setMovementMethod(LinkMovementMethod.getInstance());
            messageTv.setText(builder);
        }

        // Null or empty labels fall back to the default texts, so clearing a label restores the
        // default.
        if (!TextUtils.isEmpty(positive)) {
            positiveBn.setText(positive);
        } else {
            positiveBn.setText("确定");
        }
        if (!TextUtils.isEmpty(negtive)) {
            negtiveBn.setText(negtive);
        } else {
            negtiveBn.setText("取消");
        }
        if(isSingle){
            columnLineView.setVisibility(View.GONE);
            negtiveBn.setVisibility(View.GONE);
        }else{
            negtiveBn.setVisibility(View.VISIBLE);
            columnLineView.setVisibility(View.VISIBLE);
        }
    }

    /**显示dialog的方法 判断是否是单个按钮 */
    @Override
    public void show() {
        // super.show() triggers onCreate on the first show, so the views exist when refreshView
        // runs; later shows reapply any values changed through the setters.
        super.show();
        refreshView();
    }

    //初始化界面控件
    private void initView() {
        negtiveBn = findViewById(R.id.negtive);
        positiveBn = findViewById(R.id.positive);
        titleTv = findViewById(R.id.title);
        messageTv = findViewById(R.id.message);
        columnLineView = findViewById(R.id.column_line);
        commonDialogBtns = findViewById(R.id.common_dialog_btn);
    }

    /**
     * 设置确定取消按钮的回调
     */
    public OnClickBottomListener onClickBottomListener;

    /**
     * Returns this so that it can be chained with the other setters.
     */
    public DpsCommonDialog setOnClickBottomListener(OnClickBottomListener onClickBottomListener) {
        this.onClickBottomListener = onClickBottomListener;
        return this;

    }

    public interface OnClickBottomListener {
        /**
         * 点击确定按钮事件
         */
        public void onPositiveClick();

        /**
         * 点击取消按钮事件
         */
        public void onNegtiveClick();
    }

    public String getMessage() {
        return message;
    }

    public DpsCommonDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    public Spanned getSpanned() {
        return htmlMessage;
    }

    public DpsCommonDialog setSpanned(Spanned htmlMsg) {
        this.htmlMessage = htmlMsg;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public DpsCommonDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getPositive() {
        return positive;
    }

    public DpsCommonDialog setPositive(String positive) {
        this.positive = positive;
        return this;
    }

    public String getNegtive() {
        return negtive;
    }

    public DpsCommonDialog setNegtive(String negtive) {
        this.negtive = negtive;
        return this;
    }

    public boolean isSingle(){
        return isSingle;
    }

    public DpsCommonDialog setSingle(boolean single){
        isSingle = single;
        return this;
    }

    /**
     * Null until onCreate has run.
     */
    public Button getPositiveButton() {
        return positiveBn;
    }

    /**
     * Hides the whole button row and needs the views to exist first; refreshView never makes the
     * row visible again.
     */
    public void HideBtns() {
        commonDialogBtns.setVisibility(View.GONE);
    }
}
