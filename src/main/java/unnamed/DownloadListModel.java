/*
 * Keeps download beans for a two-section list, unfinished first and finished second, with a header
 * row before each section that is not empty. A key map holds every bean once, and each bean sits
 * in exactly one of the two lists. addBean chooses that list from the bean's state, updateBean
 * moves the bean between lists, and removeBean drops it from all three. getItemCount and getItem
 * turn that layout into flat row positions. Every public method except toString and create is
 * synchronized on the instance, so the map and the lists change together.
 */
package unnamed;

import android.content.Context;

import com.talsatra.download.MulitDownloadBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class DownloadListModel {
    /**
     * Maps each unique key to its bean; its size equals the combined size of the two lists, which
     * getItemCount relies on.
     */
    private HashMap<String, MulitDownloadBean> beansByKey;
    private HashMap<String, MulitDownloadBean> beanIndex;
    /**
     * Beans in a not-finished state; addBean appends here, while updateBean moves a bean to the
     * front.
     */
    private ArrayList<MulitDownloadBean> unfinishedBeans;
    /**
     * Finished beans, plus those whose state is not one of the unfinished ones; addBean and
     * updateBean both insert at the front, so the newest comes first.
     */
    private ArrayList<MulitDownloadBean> finishedBeans;
    /**
     * Header markers that getItem returns for the row before each section.
     */
    public final String DOWNLOADING;
    public final String DOWNLOADED;

    private DownloadListModel(Context context, List<MulitDownloadBean> beans) {
        this.DOWNLOADING = "downloading";
        this.DOWNLOADED = "downloaded";
        this.beansByKey = new HashMap<>();
        this.beanIndex = new HashMap<>();
        this.unfinishedBeans = new ArrayList<>();
        this.finishedBeans = new ArrayList<>();
        // A null list gives an empty model; each bean goes through addBean, so a repeated key
        // keeps only its last bean.
        if(beans != null) {
            Iterator<MulitDownloadBean> iterator = beans.iterator();

            while(iterator.hasNext()) {
                MulitDownloadBean bean = iterator.next();
                this.addBean(bean);
            }
        }

    }

    // Each non-empty section adds one header row
    public synchronized int getItemCount() {
        // With 2 unfinished and 3 finished beans, this gives 5 + 2 = 7 rows.
        int count = this.beansByKey.size();
        if(this.unfinishedBeans.size() != 0) {
            ++count;
        }

        if(this.finishedBeans.size() != 0) {
            ++count;
        }

        return count;
    }

    @Override
    public String toString() {
        // Section sizes as unfinished:finished, for example "2:3".
        return this.unfinishedBeans.size() + ":" + this.finishedBeans.size();
    }

    public synchronized int getUnfinishedCount() {
        return this.unfinishedBeans.size();
    }

    public synchronized int getFinishedCount() {
        return this.finishedBeans.size();
    }

    public synchronized MulitDownloadBean[] getFinishedBeans() {
        // Fills a new array in list order, so later changes to the model do not alter the returned
        // array.
        MulitDownloadBean[] beans = new MulitDownloadBean[this.finishedBeans.size()];
        return this.finishedBeans.toArray(beans);
    }

    public synchronized MulitDownloadBean[] getUnfinishedBeans() {
        MulitDownloadBean[] beans = new MulitDownloadBean[this.unfinishedBeans.size()];
        return this.unfinishedBeans.toArray(beans);
    }

    /**
     * Row layout with 2 unfinished and 3 finished beans: row 0 is DOWNLOADING, rows 1-2 are
     * unfinished, row 3 is DOWNLOADED and rows 4-6 are finished. Positions past the last row
     * return null.
     */
    public synchronized Object getItem(int position) {
        Object item = null;
        // Unfinished section: the header is at 0 and each bean is at position - 1.
        if(this.unfinishedBeans.size() > 0 && position <= this.unfinishedBeans.size()) {
            if(position == 0) {
                item = DOWNLOADING;
            } else {
                item = this.unfinishedBeans.get(position - 1);
            }
        } else if(this.unfinishedBeans.size() == 0 && this.finishedBeans.size() > 0 && position <= this.finishedBeans.size()) {
            if(position == 0) {
                item = DOWNLOADED;
            } else {
                item = this.finishedBeans.get(position - 1);
            }
        } else if(this.unfinishedBeans.size() > 0 && this.finishedBeans.size() > 0 && position <= this.unfinishedBeans.size() + this.finishedBeans.size() + 1) {
            if(position == this.unfinishedBeans.size() + 1) {
                item = DOWNLOADED;
            } else {
                item = this.finishedBeans.get(position - this.unfinishedBeans.size() - 2);
            }
        }

        return item;
    }

    public synchronized MulitDownloadBean getBean(String key) {
        return this.beansByKey.get(key);
    }

    public static DownloadListModel create(Context context, List<MulitDownloadBean> beans) {
        return new DownloadListModel(context, beans);
    }

    public synchronized MulitDownloadBean removeBean(String key) {
        // An unknown key returns null and neither list changes, because the lists never hold null.
        MulitDownloadBean bean = this.beansByKey.remove(key);
        this.finishedBeans.remove(bean);
        this.unfinishedBeans.remove(bean);

        return bean;
    }

    public synchronized boolean containsBean(String key) {
        return this.beansByKey.containsKey(key);
    }

    public synchronized boolean isFinished(MulitDownloadBean bean) {
        // Membership uses List.contains, which compares with equals.
        return this.finishedBeans.contains(bean);
    }

    public synchronized void updateBean(MulitDownloadBean bean) {
        // Only a stored bean whose state differs from the incoming one is touched; otherwise the
        // call does nothing.
        MulitDownloadBean stored = this.beansByKey.get(bean.getUniqueKey());
        if(stored != null && stored.getState() != bean.getState()) {
            switch(bean.getState()) {
                case STATE_DOWNING:
                case STATE_PAUSE:
                case STATE_PREPARE:
                case STATE_WAITING:
                case STATE_FAILED:
                    this.finishedBeans.remove(stored);
                    this.unfinishedBeans.remove(stored);
                    // Both removes run first so the bean is never listed twice; it then goes to
                    // the front of its new section.
                    this.unfinishedBeans.add(0, stored);
                    break;
                case STATE_FINISH:
                default:
                    this.finishedBeans.remove(stored);
                    this.unfinishedBeans.remove(stored);
                    this.finishedBeans.add(0, stored);
            }

            // Hands the stored instance to bean.copyTo; the stored object, not the incoming one,
            // stays in the map and the lists.
            bean.copyTo(stored);
        }

    }

    public synchronized void addBean(MulitDownloadBean bean) {
        MulitDownloadBean existing = this.beansByKey.get(bean.getUniqueKey());
        // Replacing a key first unlists the old bean, so the new one takes its place in the
        // matching section.
        if(existing != null) {
            this.unfinishedBeans.remove(existing);
            this.finishedBeans.remove(existing);
        }

        this.beansByKey.put(bean.getUniqueKey(), bean);
        switch(bean.getState()) {
            case STATE_DOWNING:
            case STATE_PAUSE:
            case STATE_PREPARE:
            case STATE_WAITING:
            case STATE_FAILED:
                this.unfinishedBeans.add(bean);
                break;
            case STATE_FINISH:
            // STATE_FINISH and any state not named above go to the front of the finished list.
            default:
                this.finishedBeans.add(0, bean);
        }

    }
}
