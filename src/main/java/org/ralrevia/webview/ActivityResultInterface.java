package org.ralrevia.webview;

import android.content.Intent;

/**接收ActivityResult的回调
 *
 */
interface ActivityResultInterface {
    /**接收Activity返回值时的回调
     *
     * @param requestCode 启动Activity时的请求码
     * @param resultCode 结果码
     * @param data 返回的数据
     */
    public void callback(int requestCode, int resultCode, Intent data);
}
