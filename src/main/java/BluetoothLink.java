/*
 * Sets up a Bluetooth serial (btspp) link on its own low-priority thread, then loops exchanging
 * data through a BluetoothCallback. As a server it advertises a service under serviceUuid and
 * blocks until one client connects. As a client it runs a device inquiry, searches each found
 * device for that UUID, and connects to the URL built from a matching service record. The
 * discovery callbacks run on the Bluetooth stack's thread and hand completion back to the worker
 * through lock and searchDone. Once streams are open, run calls handleOutput then handleInput
 * about every 100 ms until close sets stopped.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public final class BluetoothLink
        implements Runnable, DiscoveryListener {
    /**
     * Monitor shared by the worker thread, which waits on it, and the discovery callbacks, which
     * notify it.
     */
    private Object lock = null;
    /**
     * Registered by the server and searched for by the client, so both ends must use the same
     * value; false selects the 128-bit string form.
     */
    private UUID serviceUuid = new UUID("32253635BF2E4FE0898AF505D430A394", false);
    private StreamConnection connection = null;
    private LocalDevice localDevice = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    private StreamConnectionNotifier notifier = null;
    private boolean isServer = false;
    private boolean connected = false;
    /**
     * Lets the connection set-up in run happen only on the first entry to run.
     */
    private boolean started = false;
    /**
     * Server: the local notifier URL. Client: the URL of the last matching service record; null
     * after discovery means no device offered the service.
     */
    private String url = null;
    private DiscoveryAgent discoveryAgent = null;
    private Thread thread = null;
    private boolean busy = false;
    private int serviceCount = 0;
    private Vector devices = new Vector();
    /**
     * Transaction ID of the service search in progress, or -1 when none, so close knows whether
     * there is a search to cancel.
     */
    private int searchId = -1;
    /**
     * Set by close to end the exchange loop; volatile because close runs on another thread.
     */
    private volatile boolean stopped = false;
    private volatile boolean finished = false;
    // Set under the lock when the inquiry or a service search completes, so a completion before the wait is kept
    private boolean searchDone = false;
    private BluetoothCallback callback = null;

    /**
     * The thread starts here, so lock and the other fields must be set before start is called.
     */
    public BluetoothLink(BluetoothCallback callback, boolean isServer) {
        this.callback = callback;
        this.isServer = isServer;

        this.lock = new Object();
        this.thread = new Thread(this);
        // Priority 1 is Thread.MIN_PRIORITY.
        this.thread.setPriority(1);
        this.thread.start();
    }

    /**
     * Client discovery; blocks the worker until the inquiry and each device's service search have
     * completed, leaving url set if any device matched.
     */
    private void discoverDevices() {
        try {
            this.localDevice = LocalDevice.getLocalDevice();
            this.discoveryAgent = this.localDevice.getDiscoveryAgent();
            this.discoveryAgent.startInquiry(10390323, this);
            this.callback.notifyStatus(110);
            try {
                // The while loop survives spurious wakeups, and the flag catches a completion that
                // arrives before wait is reached; clearing it readies the flag for the next
                // search.
                synchronized (this.lock) {
                    while (!this.searchDone) {
                        this.lock.wait();
                    }
                    this.searchDone = false;
                }
            } catch (InterruptedException localInterruptedException) {
            }
            try {
                // Devices are searched one at a time, and every device is searched even after a
                // match, so url ends up as the last match.
                for (int i = 0; i < this.devices.size(); i++) {
                    UUID[] searchUUIDSet = new UUID[1];
                    searchUUIDSet[0] = this.serviceUuid;
                    // A null attribute set asks for the default attributes, which include the
                    // protocol descriptor list that buildConnectionUrl reads.
                    this.searchId = this.discoveryAgent.searchServices(null, searchUUIDSet, (RemoteDevice) this.devices.elementAt(i), this);
                    try {
                        synchronized (this.lock) {
                            while (!this.searchDone) {
                                this.lock.wait();
                            }
                            this.searchDone = false;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception localException) {
                // Any failure in the search loop abandons the remaining devices.
                this.callback.notifyStatus(115);
            }
            // Cleared so close does not try to cancel a search that has already finished.
            this.searchId = -1;
        } catch (BluetoothStateException e) {
            this.callback.notifyStatus(115);
        }
    }

    /**
     * Called on normal completion, termination or error alike; each case wakes the waiting worker.
     */
    public final void inquiryCompleted(int discType) {
        synchronized (this.lock) {
            this.searchDone = true;
            this.lock.notify();
        }
    }

    public final void serviceSearchCompleted(int transID, int respCode) {
        synchronized (this.lock) {
            this.searchDone = true;
            this.lock.notify();
        }
    }

    /**
     * May be called several times per search; each non-empty batch overwrites url with the first
     * record's URL.
     */
    public final void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
        if ((servRecord != null) && (servRecord.length > 0)) {
            this.url = buildConnectionUrl(servRecord[0], 0, false);
            this.callback.notifyStatus(111);
            this.serviceCount += 1;
            this.connected = true;
        }
    }

    private static String buildConnectionUrl(ServiceRecord rec, int attrId, boolean bool) {
        if (rec == null) {
            throw new IllegalArgumentException("Record might not be Null.");
        }
        try {
            // Attribute 0x0004 is the SDP ProtocolDescriptorList.
            DataElement e2 = rec.getAttributeValue(4);
            long channelNumber = findChannelNumber(e2);

            // Thrown on purpose so a missing channel falls through to the fallback URL.
            if (channelNumber <= 0L) {
                throw new NullPointerException();
            }
            StringBuffer uri = new StringBuffer(69);

            uri.append("btspp");
            uri.append("://");
            uri.append(rec.getHostDevice().getBluetoothAddress());
            uri.append(":");
            uri.append(channelNumber);

            uri.append(";authenticate=");
            uri.append(false);

            uri.append(";encrypt=");
            uri.append(false);

            uri.append(";master=");
            uri.append(false);

            return uri.toString();
        } catch (Exception e) {
        }
        // 0 is ServiceRecord.NOAUTHENTICATE_NOENCRYPT, and false means the master role is not
        // required.
        return rec.getConnectionURL(0, false);
    }

    /**
     * Depth-first walk of the descriptor list: types 48 and 56 (DATSEQ and DATALT) recurse, and a
     * UUID element (type 24) equal to 0x0003, the RFCOMM protocol UUID, is followed by the channel
     * element.
     */
    private static long findChannelNumber(DataElement e) {
        long result = 0L;
        Enumeration en = (Enumeration) e.getValue();
        while (true == en.hasMoreElements()) {
            e = (DataElement) en.nextElement();
            if ((48 == e.getDataType()) || (56 == e.getDataType())) {
                result = findChannelNumber(e);
            }
            if (0L < result) {
                break;
            }
            if ((24 == e.getDataType()) && (e.getValue().equals(new UUID(3L)))) {
                e = (DataElement) en.nextElement();
                // These types (U_INT_8, U_INT_16, INT_16) return a byte array from getValue, so
                // the channel is taken from its first byte only; the other integer types are read
                // with getLong.
                if ((11 == e.getDataType()) || (12 == e.getDataType()) || (20 == e.getDataType())) {
                    byte[] uuidBytes = (byte[]) e.getValue();
                    long uuid = uuidBytes[0];

                    return uuid;
                }
                return e.getLong();
            }
        }
        return result;
    }

    /**
     * Inquiry can report the same device more than once; contains compares by equals.
     */
    public final void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass cod) {
        if (!this.devices.contains(remoteDevice)) {
            this.devices.addElement(remoteDevice);
        }
    }

    public final void run() {
        if (!this.started) {
            if (this.isServer) {
                this.url = ("btspp://localhost:" + this.serviceUuid
                        + ";name=kora;authenticate=false;authorize=false;encrypt=false");
                try {
                    this.localDevice = LocalDevice.getLocalDevice();
                    this.localDevice.setDiscoverable(10390272);
                    this.notifier = ((StreamConnectionNotifier) Connector.open(this.url));
                } catch (BluetoothStateException e) {
                    this.callback.notifyStatus(115);
                } catch (IOException e) {
                    this.callback.notifyStatus(115);
                } catch (Exception e) {
                    this.callback.notifyStatus(115);
                }
            } else {
                discoverDevices();
            }
            // Set even when set-up failed, so run does not repeat it.
            this.started = true;
            try {
                if (this.isServer) {
                    this.callback.notifyStatus(109);
                    // Blocks until a client connects.
                    this.connection = this.notifier.acceptAndOpen();
                    this.callback.notifyStatus(116);

                    this.outputStream = this.connection.openOutputStream();
                    this.inputStream = this.connection.openInputStream();
                } else {
                    if (this.url == null) {
                        this.callback.notifyStatus(112);
                        return;
                    }
                    this.connection = ((StreamConnection) Connector.open(this.url));

                    this.outputStream = this.connection.openOutputStream();
                    this.inputStream = this.connection.openInputStream();
                    this.callback.notifyStatus(117);
                }
            } catch (IOException localIOException) {
            } catch (Exception localException) {
            }
        }
        this.stopped = false;
        this.finished = false;
        while (!this.stopped) {
            try {
                // Only the link's own thread does I/O, and busy keeps the output/input pair from
                // overlapping itself.
                if ((Thread.currentThread() == this.thread) && (!this.busy)) {
                    this.busy = true;
                    // Output goes before input on every tick.
                    this.callback.handleOutput(this.outputStream);
                    this.callback.handleInput(this.inputStream);
                    this.busy = false;
                    // Limits the exchange to at most about ten rounds a second.
                    Thread.sleep(100L);
                }
            } catch (Exception e) {
                this.callback.onFailure();
                return;
            }
        }
        this.finished = true;
    }

    /**
     * Cancels client discovery or closes the server notifier, then closes streams and connection.
     * Errors are ignored so that stopped is always set and the loop ends after its current tick.
     */
    public final void close() {
        try {
            if (this.isServer) {
                if (this.notifier != null) {
                    this.notifier.close();
                }
            } else if (this.discoveryAgent != null) {
                this.discoveryAgent.cancelInquiry(this);
                // Only a search still in progress has a transaction to cancel.
                if (this.searchId >= 0) {
                    this.discoveryAgent.cancelServiceSearch(this.searchId);
                }
            }
            if (this.inputStream != null) {
                this.inputStream.close();
            }
            if (this.outputStream != null) {
                this.outputStream.close();
            }
            if (this.connection != null) {
                this.connection.close();
            }
            this.inputStream = null;
            this.outputStream = null;
        } catch (IOException localIOException) {
        } catch (Exception localException) {
        }
        this.stopped = true;
        if (!GameSettings.gameOver) {
            System.gc();
        }
    }
}
