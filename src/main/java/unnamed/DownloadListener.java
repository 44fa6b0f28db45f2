/*
 * Callback for download list replacements and changes to a single bean.
 */
package unnamed;

import com.talsatra.download.MulitDownloadBean;

import java.util.List;

public interface DownloadListener {
    void onListChanged(List<MulitDownloadBean> beans);

    boolean onBeanChanged(MulitDownloadBean bean);
}
