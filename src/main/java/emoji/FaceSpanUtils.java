/*
 * Turns chat text containing face codes such as "[/偷笑]" into a SpannableString with images.
 * buildSpannableText finds each code with EMOJI_PATTERN. createDrawable resolves the code by exact
 * description through the face provider's list and makes a separately sized copy of the image.
 * That copy becomes an ImageSpan over the code's characters. Codes with no matching face stay as
 * plain text.
 */
package emoji;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Drawable.ConstantState;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_root.model.FaceEntity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class FaceSpanUtils {

    /**
     * UNICODE_CHARACTER_CLASS lets \w match Chinese characters, so "[/偷笑]" matches; without it
     * only ASCII word characters would.
     */
    private static Pattern EMOJI_PATTERN = Pattern.compile("\\[/\\w+\\]", Pattern.UNICODE_CHARACTER_CLASS);

    public static Drawable createDrawable(Context context, String text, int desiredWidth, int desiredHeight)
    {
        Drawable drawable = findFaceImage(text);
        Drawable localDrawable = null;
        if(drawable != null)
        {
            // A new drawable from the constant state gets its own bounds, so sizing it leaves the
            // shared face image unchanged. A missing face or constant state yields null.
            ConstantState constantState = drawable.getConstantState();
            if(constantState != null)
                localDrawable = constantState.newDrawable();
            if(localDrawable != null)
                localDrawable.setBounds(0, 0, desiredWidth, desiredHeight);
        }
        return localDrawable;
    }

    /**
     * 根据表情中文描述字符串获得对应的FaceEntity（如：若参数是："[/偷笑]"，则将返回表情‘偷笑’的FaceEntity对象）。
     * 
     * @param desc 表情中文描述字符串
     * @return 找到的FaceEntity，没找到时返回null
     */
    public static FaceEntity findFaceByDesc(String desc) {
    	if(!TextUtils.isEmpty(desc))
        {
            FaceEntity imgSB;
            ArrayList arraylist = MyApplication.getInstance().getHelper().getFaceProvider().getFaces();
            // A linear scan that returns the first face whose description equals desc exactly, so
            // the whole bracketed code must match.
            for(Iterator iterator = arraylist.iterator(); iterator.hasNext(); imgSB = null)
                if(desc.equals((imgSB = (FaceEntity)iterator.next()).getDesc()))
                    return imgSB;
        }
    	return null;
    }
    /**
     * 根据表情中文描述字符串获得对应的drawable图片（如：若参数是：“[/偷笑]”，则将返回表情‘偷笑’的图片对象）。
     * 
     * @param desc 表情中文描述字符串
     * @return 找到的表情图片，没找到时返回null
     */
    private static Drawable findFaceImage(String desc)
    {
        if(!TextUtils.isEmpty(desc))
        {
            FaceEntity imgSB = findFaceByDesc(desc);
            if(imgSB != null)
                return imgSB.getImage();
        }
        return null;
    }

    /**
     * 构建带表情的文本。本实现不带查询缓存功能。
     * @param context 调用者上下文
     * @param text 要显示的文本（里面含有表情图像），如：“表情已更新[/偷笑][/偷笑]”
     * @param desiredWidth 表情图像宽度
     * @param desiredHeight 表情图像高度
     * @param Padding_px 表情图像的垂直对齐方式
     * @return 包含表情的表达式字符串
     */
    public static SpannableString buildSpannableText(Context context, String text, int desiredWidth, int desiredHeight
    		, int Padding_px) {
    	if (TextUtils.isEmpty(text)) {
			text = "";
		}
		SpannableString ss = new SpannableString(text);
		// For "表情已更新[/偷笑][/偷笑]" the matcher finds spans 5 to 10 and 10 to 15, and each gets its
		// own image.
		Matcher matcher = EMOJI_PATTERN.matcher(text);
        int start, end;
		while (matcher.find()) {
			start = matcher.start();
			end = matcher.end();
            Drawable drawable = createDrawable(context, text.substring(start, end), desiredWidth, desiredHeight);
            if(drawable != null) {
				//第二个参数代表表情图像的垂直对齐方式
                ss.setSpan(new ImageSpan(drawable, Padding_px), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
		return ss;
	}
}
