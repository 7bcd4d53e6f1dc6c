/*
 * Keeps one conversion record per article id in a private SharedPreferences file, stored as a
 * serialized AdcConversionData string. The save methods build or overwrite a record. The two
 * checks read a single record, and the saved check can also update it. sendConversionData walks
 * every record: it rechecks installation, holds paid apps for 15 minutes after their first install
 * time, and then either runs AdcConversionTask or marks the record sent without sending. Only the
 * save and send methods are synchronized.
 */
package net.talterel.sdk.conversion;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import net.talterel.sdk.AdcConstants;
import net.talterel.sdk.data.AdcAdData;
import net.talterel.sdk.data.AdcConversionData;
import net.talterel.sdk.task.AdcConversionTask;
import net.talterel.sdk.util.AdcLog;
import net.talterel.sdk.util.AdcUtils;
import net.talterel.sdk.util.StringSerializer;
import net.talterel.sdk.util.StringUtils;

public final class AdcConversionController implements AdcConstants {

	/**
	 * SharedPreferencesに保存してあるかの判定
	 * @param adData 
	 */
	public static boolean isSavedConversionData(AdcAdData adData){
		
		boolean save = false;
		Context context = AdcUtils.getContext();
		SharedPreferences pref =  context.getSharedPreferences("__TALTEREL_CONVERSION_DATA__", Context.MODE_PRIVATE);
		// Records are keyed by article id, and a missing key reads as null.
		String values = pref.getString(adData.getArticleId(), null);
		
		if(!StringUtils.isEmpty(values)){
			try {
				// Javaオブジェクトを取り込み、型を変換する
				AdcConversionData cv = (AdcConversionData) StringSerializer.deserialize(values);
				
				// Rewriting the record here stamps the first install time as now, so for a paid
				// app the 15-minute wait in sendConversionData starts from this moment rather than
				// from that method's own first pass.
				if(!cv.isInstalled() && adData.isInstalled()){
					AdcLog.debug("update installed flag:"+cv.getArticleId());
					cv.setInstalled(true);
					cv.setFirstInstallTime(new Date().getTime());
					cv.setConversionActionType(adData.getConversionActionType());
					saveConversionData(cv);
				}
				
				// True means a record existed and deserialized; a ClassNotFoundException is logged
				// and leaves the result false.
				save = true;
				
			
			} catch (ClassNotFoundException e) {
				AdcLog.error(e.getLocalizedMessage());
				
			}
		}
		
		return save;
		
	}
	
	/**
	 * SharedPreferencesにconversion送信済みかを判定
	 * @param adData 
	 */
	public static boolean isSendedConversionData(AdcAdData adData){
		
		boolean send = false;
		Context context = AdcUtils.getContext();
		
		SharedPreferences pref =  context.getSharedPreferences("__TALTEREL_CONVERSION_DATA__", Context.MODE_PRIVATE);
		String values = pref.getString(adData.getArticleId(), null);
		
		if(!StringUtils.isEmpty(values)){
			try {
				// Javaオブジェクトを取り込み、型を変換する
				AdcConversionData cv = (AdcConversionData) StringSerializer.deserialize(values);
				
				// Only the stored sent flag decides the result; a record that cannot be
				// deserialized counts as not sent.
				if(cv.isConversionSended()){
					send = true;
				}
			
			} catch (ClassNotFoundException e) {
				AdcLog.error("AdcConversionController error:"+e);
			}
		}
		return send;
	}
	
	/**
	 * conversion 情報を保存（conversion table）
	 * @param adData
	 */
	synchronized public static void saveConversionData(AdcAdData adData){
		AdcLog.debug("saveConversionData:"+adData.toString());
		// A fresh record is built, so any first install time held by an earlier record for the
		// same article id is not carried over.
		AdcConversionData cv = new AdcConversionData();
		cv.setArticleId(adData.getArticleId());
		cv.setPrice(adData.getPrice());
		cv.setPackageName(adData.getAppSearcher());
		cv.setInstalled(adData.isInstalled());
		
		//インプレ時点でインストールされている場合は無料・有料アプリに関わらずconversion済みとして処理する
		if(adData.isInstalled()){
			cv.setConversionSended(true);
		}
		
		cv.setConversionActionType(adData.getConversionActionType());
		
		saveConversionData(cv);
		
	}
	
	/**
	 * conversion 情報を保存（conversion table）
	 * @param cv
	 */
	synchronized public static void saveConversionData(AdcConversionData cv){
		//操作オブジェクト取得
		Context context = AdcUtils.getContext();
		SharedPreferences pref =  context.getSharedPreferences("__TALTEREL_CONVERSION_DATA__", Context.MODE_PRIVATE);
		//編集オブジェクト取得
		SharedPreferences.Editor e = pref.edit();
		
		// Javaオブジェクトを文字列に変換する
		String values = StringSerializer.serialize(cv);
		
		e.putString(cv.getArticleId(), values);
		
		// commit writes before returning, and putString replaces any earlier value under the same
		// article id.
		e.commit();
		
		
	}	
	
	/**
	 * conversion 送信
	 */
	synchronized public static void sendConversionData(){
		
		AdcLog.debug("sendConversionData start.");
		
		Context context = AdcUtils.getContext();
		SharedPreferences pref =  context.getSharedPreferences("__TALTEREL_CONVERSION_DATA__", Context.MODE_PRIVATE);
		Map<String, ?> m = pref.getAll();
		
		for (Map.Entry<String, ?> e : m.entrySet()) {

			Object value = e.getValue();
			
			try {
				// 文字列をJavaオブジェクトに変換する
				AdcConversionData cv = (AdcConversionData) StringSerializer.deserialize((String) value);
				
			  	AdcLog.debug("cv obj:"+cv.toString());
			  	
			  	//conversion送信済みかを判定
				if(!cv.isConversionSended()){
					
					//未インストールの場合は、アプリのインストール状況を改めて確認
					if(!cv.isInstalled()){
						// A record that is still not installed is skipped on this call and checked
						// again on a later one.
						if(AdcUtils.isPackageInstalled(cv.getPackageName())){
							cv.setInstalled(true);
						} else {
							continue;
						}
					}
					
					//下記は共通処理
					if(cv.getPrice()>0){
						//時間による厳密チェック
						
						//初回の場合は、起動時間をセットして終了
						if(cv.getFirstInstallTime() == 0){
							// On the first pass after install a paid app only gets its time
							// stamped and saved; sending waits for a later call.
							cv.setFirstInstallTime(new Date().getTime());
							//SharedPreferencesに保存
							saveConversionData(cv);
							continue;
						}
						
						//現在時間
						Date nowDate =  new Date();
						
						//インストール後15分経過判定
						Calendar installCal = Calendar.getInstance();
						installCal.setTime(new Date(cv.getFirstInstallTime()));
						// Example: a first install time of 10:00 gives a threshold of 10:15, so a
						// call at 10:14 skips the record and a call at 10:15 or later goes on.
						installCal.add(Calendar.MINUTE, 15);
						
						if(nowDate.before(installCal.getTime())){
							
							SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
							
							AdcLog.debug("paid app skip articleId:"+cv.getArticleId()+",now date:"+dateFormat.format(nowDate)+",installed date:"+dateFormat.format(installCal.getTime()));
							
							continue;
						}
						
					}

					// Only an empty action type or "0" leads to a send; the record is not
					// rewritten at this point.
					if(StringUtils.isEmpty(cv.getConversionActionType()) || "0".equals(cv.getConversionActionType())){
						new AdcConversionTask().execute(cv);
					
						
					} else {
						//conversion状態を送信済みにして送らない
						AdcLog.debug("no send cv:"+cv.getArticleId());
						//convertion状態を送信済みに変更
						cv.setConversionSended(true);
						
						// Saving the sent flag makes later calls skip this record without ever
						// sending it.
						saveConversionData(cv);
					}
					
					
						
				}
				
				
			} catch (ClassNotFoundException ex) {
				// A record that fails to deserialize is logged and skipped, and the loop moves on
				// to the next entry.
				AdcLog.error("AdcConversionController error:"+ex);
			}
			
			
			
		}
		
		AdcLog.debug("sendConversionData end.");
		
		
	}


}
