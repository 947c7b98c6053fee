/*
 * Posts an ongoing notification with an empty title and the given text as both ticker and body. It
 * always uses id 1, so each call replaces the previous notification instead of adding another.
 */
package net.bribetra.smartmallmobile.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import net.bribetra.smartmallmobile.R;

public class PushNatification {

	public static void showNotification(Context context, String text){
		//单例管理通知
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		//通知图标
		int icon=R.drawable.progress_anim;
		CharSequence tickerText=text;
		long when=System.currentTimeMillis();
		//创建通知
		Notification notification =new Notification(icon,tickerText, when);
		//常驻通知栏
		notification.flags|=Notification.FLAG_ONGOING_EVENT;
		//点击后自动清除
		notification.flags|=Notification.FLAG_AUTO_CANCEL;
		notification.flags|=Notification.FLAG_ONGOING_EVENT;
        //定义通知的标题和内容
		CharSequence contentTitle="";
		CharSequence contentText=text;
		//填充数值
		notification.setLatestEventInfo(context,contentTitle, contentText,null);
		//发送通知
		notificationManager.notify(1,notification);
	}
}
