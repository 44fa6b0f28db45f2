/*
 * Schedules download beans in two independent lanes, normal and wifi, each with a pending list, an
 * active list and a key map. The enqueue methods register a bean in the map and the pending list
 * and mark it waiting. nextBean moves the head of a lane's pending list to its active list and
 * marks it preparing, as long as the lane has a free slot: maxConcurrent slots for normal, one for
 * wifi. updateBean with a FINISH, FAILED, PAUSE or INIT state removes the bean from its lane. Each
 * lane's map is also the lock for that lane's lists, so every read or change of a lane happens
 * under that lock.
 */
package unnamed;

import com.talsatra.download.DownloadState;
import com.talsatra.download.DownloadType;
import com.talsatra.download.MulitDownloadBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

class DownloadQueue {
    /**
     * Limit on active normal beans; it is volatile, so a new value is seen by later nextNormal,
     * canStartNormal and getStartableCount calls on any thread.
     */
    private volatile int maxConcurrent = 4;
    private LinkedList<MulitDownloadBean> pendingNormal = new LinkedList<>();
    private ArrayList<MulitDownloadBean> activeNormal = new ArrayList<>(maxConcurrent);
    /**
     * Keys of every normal bean, pending or active, until a terminal update; this map is also the
     * lock for the normal lists.
     */
    private HashMap<String, MulitDownloadBean> normalBeans = new HashMap<>();
    private boolean paused = false;
    /**
     * Limit on active wifi beans, checked in nextWifi.
     */
    private final int maxWifi = 1;
    private LinkedList<MulitDownloadBean> pendingWifi = new LinkedList<>();
    private ArrayList<MulitDownloadBean> activeWifi = new ArrayList<>(maxConcurrent);
    /**
     * Keys of every wifi bean, pending or active; this map is also the lock for the wifi lists.
     */
    private HashMap<String, MulitDownloadBean> wifiBeans = new HashMap<>();

    public DownloadQueue() {
    }

    public void setMaxConcurrent(int maxConcurrent) {
        this.maxConcurrent = maxConcurrent;
    }

    public MulitDownloadBean getNormalBean(String key) {
        synchronized (this.normalBeans) {
            return this.normalBeans.get(key);
        }
    }

    public MulitDownloadBean getWifiBean(String key) {
        synchronized (this.wifiBeans) {
            return this.wifiBeans.get(key);
        }
    }


    /**
     * A key that is already registered is not queued again, yet the call still returns true and
     * marks the passed bean waiting; addFirst puts a new bean ahead of all pending ones.
     */
    public boolean enqueueNormal(MulitDownloadBean bean, boolean addFirst) {
        synchronized (this.normalBeans) {
            boolean queued = true;
            if(!this.normalBeans.containsKey(bean.getUniqueKey())) {
                try {
                    if(addFirst) {
                        this.pendingNormal.addFirst(bean);
                    } else {
                        this.pendingNormal.addLast(bean);
                    }
                } catch (Exception e) {
                    queued = false;
                    DebugLog.log(e);
                }

                // The key is only registered once the bean made it into the queue
                if(queued) {
                    try {
                        this.normalBeans.put(bean.getUniqueKey(), bean);
                    } catch (Exception e) {
                        DebugLog.log(e);
                    }
                }
            }

            // queued is false only when the list insert threw; in that case the bean keeps its
            // state.
            if(queued) {
                bean.setState(DownloadState.STATE_WAITING);
                bean.setDownloadType(DownloadType.nomal);
            }

            return queued;
        }
    }

    public void enqueueWifiBeans(List<MulitDownloadBean> frontBeans, List<MulitDownloadBean> backBeans) {
        synchronized (this.wifiBeans) {
            // Walking backwards while inserting at 0 keeps the front beans in their given order:
            // front [A, B] on pending [X] gives [B, X], then [A, B, X].
            for(int index = frontBeans.size() - 1; index >= 0; --index) {
                if(!this.wifiBeans.containsKey(frontBeans.get(index).getUniqueKey())) {
                    try {
                        this.pendingWifi.add(0, frontBeans.get(index));
                        this.wifiBeans.put(frontBeans.get(index).getUniqueKey(), frontBeans.get(index));
                    } catch (Exception e) {
                        ;
                    }

                    frontBeans.get(index).setState(DownloadState.STATE_WAITING);
                    frontBeans.get(index).setDownloadType(DownloadType.wifi);
                }
            }

            // Back beans are appended in order after everything already pending.
            Iterator<MulitDownloadBean> iterator = backBeans.iterator();

            while(iterator.hasNext()) {
                MulitDownloadBean bean = iterator.next();
                if(!this.wifiBeans.containsKey(bean.getUniqueKey())) {
                    try {
                        this.pendingWifi.add(bean);
                        this.wifiBeans.put(bean.getUniqueKey(), bean);
                    } catch (Exception e) {
                        ;
                    }

                    bean.setState(DownloadState.STATE_WAITING);
                    bean.setDownloadType(DownloadType.wifi);
                }
            }
        }
    }

    public void enqueueWifi(MulitDownloadBean bean) {
        synchronized (this.wifiBeans) {
            if(!this.wifiBeans.containsKey(bean.getUniqueKey())) {
                try {
                    // A single wifi bean goes to the head of the pending list.
                    this.pendingWifi.addFirst(bean);
                    this.wifiBeans.put(bean.getUniqueKey(), bean);
                } catch (Exception e) {
                    ;
                }

                bean.setState(DownloadState.STATE_WAITING);
                bean.setDownloadType(DownloadType.wifi);
            }
        }
    }

    /**
     * Returns null when the lane has nothing pending or no free slot, and for any other type.
     */
    public MulitDownloadBean nextBean(DownloadType downloadType) {
        MulitDownloadBean bean = null;
        switch(downloadType) {
            case nomal:
                bean = this.nextNormal();
                if(bean != null) {
                    bean.setDownloadType(DownloadType.nomal);
                    return bean;
                }

                return null;
            case wifi:
                bean = this.nextWifi();
                if(bean != null) {
                    bean.setDownloadType(DownloadType.wifi);
                    return bean;
                }

                return null;
            default:
                return null;
        }
    }

    private MulitDownloadBean nextWifi() {
        synchronized (this.wifiBeans) {
            MulitDownloadBean bean = null;
            // Only one wifi download runs at a time
            if(this.pendingWifi.size() > 0 && this.activeWifi.size() < maxWifi) {
                // The polled bean stays registered in the map; only a terminal update through
                // updateWifi frees its slot.
                bean = this.pendingWifi.poll();
                this.activeWifi.add(bean);
                bean.setState(DownloadState.STATE_PREPARE);
            }

            return bean;
        }
    }

    private MulitDownloadBean nextNormal() {
        synchronized (this.normalBeans) {
            MulitDownloadBean bean = null;
            // Example: with maxConcurrent 4 and 4 beans active, nothing is taken even if beans are
            // pending.
            if(this.pendingNormal.size() > 0 && this.activeNormal.size() < this.maxConcurrent) {
                bean = this.pendingNormal.poll();
                this.activeNormal.add(bean);
                bean.setState(DownloadState.STATE_PREPARE);
            }

            return bean;
        }
    }

    public MulitDownloadBean[] getAllNormalBeans() {
        synchronized (this.normalBeans) {
            // Includes both the pending and the active beans of the lane.
            Collection<MulitDownloadBean> beans = this.normalBeans.values();
            MulitDownloadBean[] result = new MulitDownloadBean[beans.size()];
            return beans.toArray(result);
        }
    }

    public MulitDownloadBean[] getAllWifiBeans() {
        synchronized (this.wifiBeans) {
            Collection<MulitDownloadBean> beans = this.wifiBeans.values();
            MulitDownloadBean[] result = new MulitDownloadBean[beans.size()];
            return beans.toArray(result);
        }
    }

    public int getNormalCount() {
        synchronized (this.normalBeans) {
            return this.normalBeans.size();
        }
    }

    public int getWifiCount() {
        synchronized (this.wifiBeans) {
            // Counts only pending wifi beans, unlike getNormalCount, which counts the whole normal
            // map.
            return this.pendingWifi.size();
        }
    }

    /**
     * Wifi beans taken by nextBean and not yet given a terminal state.
     */
    public int getWifiActiveCount() {
        synchronized (this.wifiBeans) {
            return this.activeWifi.size();
        }
    }

    /**
     * Returns null for an unknown key, and for any type other than the two lanes.
     */
    public MulitDownloadBean updateBean(DownloadType downloadType, String key, DownloadState state, int childState) {
        MulitDownloadBean bean = null;
        switch(downloadType) {
            case nomal:
                bean = this.updateNormal(key, state, childState);
                break;
            case wifi:
                bean = this.updateWifi(key, state, childState);
        }

        return bean;
    }

    public MulitDownloadBean updateNormal(String key, DownloadState state, int childState) {
        synchronized (this.normalBeans) {
            MulitDownloadBean bean = this.normalBeans.get(key);
            if(bean == null) {
                bean = null;
            } else {
                // These states end the bean's turn: it leaves the map and both lists, which frees
                // an active slot. Any other state only updates the bean in place.
                switch(state) {
                    case STATE_FINISH:
                    case STATE_FAILED:
                    case STATE_PAUSE:
                    case STATE_INIT:
                        this.normalBeans.remove(key);
                        this.activeNormal.remove(bean);
                        this.pendingNormal.remove(bean);
                        break;
                    default:
                        break;
                }

                // The state is set even after removal, so the caller gets back the updated bean.
                bean.setStateWithFlags(state, childState);
            }

            return bean;
        }
    }

    public MulitDownloadBean updateWifi(String key, DownloadState state, int childState) {
        synchronized (this.wifiBeans) {
            MulitDownloadBean bean = this.wifiBeans.get(key);
            if(bean == null) {
                bean = null;
            } else {
                // The same terminal states as in updateNormal free the single wifi slot.
                switch(state) {
                    case STATE_FINISH:
                    case STATE_FAILED:
                    case STATE_PAUSE:
                    case STATE_INIT:
                        this.wifiBeans.remove(key);
                        this.activeWifi.remove(bean);
                        this.pendingWifi.remove(bean);
                        break;
                    default:
                        break;
                }

                bean.setStateWithFlags(state, childState);
            }

            return bean;
        }
    }

    public boolean canStartNormal() {
        synchronized (this.normalBeans) {
            // True while at least one normal slot is free.
            return this.activeNormal.size() < this.maxConcurrent;
        }
    }

    public int getStartableCount() {
        synchronized (this.normalBeans) {
            // Example: limit 4, 1 active and 5 pending give min(3, 5) = 3; the result is negative
            // if the limit was lowered below the active count.
            return Math.min(this.maxConcurrent - this.activeNormal.size(), this.pendingNormal.size());
        }
    }

    public boolean containsNormal(String key) {
        synchronized (this.normalBeans) {
            return this.normalBeans.containsKey(key);
        }
    }

    boolean containsWifi(String key) {
        synchronized (this.wifiBeans) {
            return this.wifiBeans.containsKey(key);
        }
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void clearAll() {
        // Empties only the wifi lane; normal beans stay queued.
        synchronized (this.wifiBeans) {
            this.wifiBeans.clear();
            this.pendingWifi.clear();
            this.activeWifi.clear();
        }
    }

    public void requeueWifi(MulitDownloadBean preparingBeanWifi) {
        synchronized (this.wifiBeans) {
            // Active wifi beans return to the head of the pending list in their order, so nextBean
            // hands them out first again.
            this.pendingWifi.addAll(0, this.activeWifi);
            this.activeWifi.clear();
            // The given bean is dropped from the lane entirely, from both the pending list and the
            // map, before the paused flag is cleared.
            if(preparingBeanWifi != null) {
                this.pendingWifi.remove(preparingBeanWifi);
                this.wifiBeans.remove(preparingBeanWifi.getUniqueKey());
            }

            this.setPaused(false);
        }
    }
}
