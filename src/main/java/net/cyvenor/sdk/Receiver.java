package net.cyvenor.sdk;

/**
 * オファーの報酬付与を受け取るインタフェース。
 * 
 */
public interface Receiver {
	
	/**
	 * ユーザへ報酬を付与する。
	 * これはUIスレッドで実行される。
	 * 
	 * @param pointPrice　ユーザへの報酬ポイント
	 * @param offer　対象のオファー
	 * @return 成功した場合true
	 */
	public boolean retrieve(int pointPrice,Offer offer);
	
	/**
	 * エラーで終了したオファーを処理する。
	 * これはUIスレッドで実行される。
	 * 
	 * @param offer　対象のオファー
	 * @return 成功した場合true
	 */
	public boolean finalizeOnError(Offer offer);

}
