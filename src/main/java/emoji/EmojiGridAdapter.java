/*
 * Grid adapter for one page of emoji. It always reports 28 cells, draws the page's faces in the
 * first 27 and shows a delete button in the last cell or right after the final face. Cell size is
 * computed from the screen width when a view is first created. Views are reused through a
 * ViewHolder stored in each view's tag. pageOffset is the global index of the page's first face
 * and is compared with the total count from EmojiPageFragment.
 */
package emoji;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.face.EmojiPageFragment;
import com.selsatec.chat.logic.chat_root.model.FaceEntity;

import java.util.ArrayList;
import java.util.List;

public class EmojiGridAdapter extends BaseAdapter{
	
	private final Context context;
	private List faces;
	private int pageOffset;

	public EmojiGridAdapter(Context context, List faces, int offSet){
		this.context = context;
		// A null list becomes an empty list, so faces is never null.
		this.faces = faces==null ? new ArrayList(0) : faces;
		this.pageOffset = offSet;
	}
	
	@Override
	public int getCount(){
		return 28;
	}

	@Override
	public Object getItem(int position){
		return faces.get(position);
	}

	@Override
	public long getItemId(int position){
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		ViewHolder holder = null;
		if (convertView == null)
		{
			holder = new ViewHolder();
			ImageView iv = new ImageView(context);
			Context ccc = iv.getContext();
			DisplayMetrics dm = ccc.getResources().getDisplayMetrics();
			int screenHeight = dm.heightPixels;//屏幕高度（像素，如：800px）
			int screenWidth = dm.widthPixels;  //屏幕宽度（像素，如：480px）
			
			//表情容器最多不可以大于60px*2=120px
			int contentSize = Math.min(60*2, (screenWidth/7));
			//表情图片内边距（实际的表情图片的宽度或高：contentSize - paddingSize * 2）
			int paddingSize = contentSize / 6;// contentSize的1/6为内边距
			System.out.println("表情单元格尺寸(像素), "
					+ "手机屏幕=" + screenHeight + "*" + screenWidth
					+ ", 单元格边长=" + contentSize + ", 单元格内边距=" +paddingSize);
			
			iv.setLayoutParams(new AbsListView.LayoutParams(contentSize, contentSize));
			iv.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
			iv.setBackgroundResource(R.drawable.chat_face_emoji_bg);
			holder.image = iv;
			
			iv.setTag(holder);
			convertView = iv;
		}
		else{
			holder = (ViewHolder)convertView.getTag();
		}
		int faceCnt = EmojiPageFragment.getFaceCount();
		// Example with 60 faces in total and pageOffset 54: positions 0 to 5 show faces, position
		// 6 has faceIndex 60 and shows the delete button, and position 27 shows it too.
		int faceIndex = pageOffset + position;
		
		//==============表情小于27时===================
		//设置表情ImageView图片
		if (position < 27 && faceIndex < faceCnt)
		{
			// The face is taken from the page list by position, while the check above uses the
			// global index.
			holder.image.setImageDrawable(((FaceEntity)faces.get(position)).getImage());
		} 
		//==============表情等于27时===================
		//第27个位置，或已到最后一个表情之后，显示删除按钮
		else if(position == 27
				|| faceIndex == faceCnt)
		{
			holder.image.setImageResource(R.drawable.chat_face_emoji_del_btn);
			//删除按钮不需要背景
			convertView.setBackgroundDrawable(null);
		}
		
		return convertView;
	}
	
	private static class ViewHolder
	{
		ImageView image;
	}
}//~ end class EmojiGridAdapter
