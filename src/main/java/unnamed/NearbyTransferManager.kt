/*
 * Finds nearby Wi-Fi Direct peers, forms a group with the one the user taps, and moves a single
 * file over a TCP socket, publishing every step through one StateFlow of TransferUiState.
 * initialize must run first to create the channel and register the broadcast receiver. prepareSend
 * or prepareReceive then set the role and start a repeating discovery loop. When the
 * connection-changed broadcast reports a formed group, the receiver stops discovery and calls
 * beginTransfer. That runs listenForPeer on the group owner or dialOut on the other phone; after a
 * small header, one side runs sendFile and the other receiveFile.
 */
package unnamed

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pDeviceList
import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.WifiP2pManager.ActionListener
import android.net.wifi.p2p.WifiP2pManager.Channel
import android.os.Build
import android.os.Looper
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket

/**
 * Drives a Wi-Fi Direct (P2P) transfer between two nearby Android devices.
 *
 * Tapping a peer forms a Wi-Fi Direct group and the bytes stream over a plain TCP socket
 * on port [PORT]. Wi-Fi has to be on and, on Android 12 and below, Location as well.
 */
class NearbyTransferManager(private val context: Context) {

    /**
     * Null when the system offers no Wi-Fi Direct service; initialize and checkReadiness turn that
     * into the UNSUPPORTED blocker, and every other entry point returns early on it.
     */
    private val wifiP2pManager: WifiP2pManager? =
        context.getSystemService(Context.WIFI_P2P_SERVICE) as? WifiP2pManager
    /**
     * SupervisorJob keeps a failed transfer coroutine from cancelling the discovery loop or later
     * launches; Dispatchers.Default keeps the discovery loop and the blocking socket work off the
     * main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Written from main-thread callbacks and from the socket coroutine alike; update applies each
     * change atomically, so concurrent writers don't lose each other's fields.
     */
    private val _uiState = MutableStateFlow(TransferUiState())
    val uiState: StateFlow<TransferUiState> = _uiState.asStateFlow()

    /**
     * Created once by initialize and cleared by stopAll; every P2P request, including requestPeers
     * and requestConnectionInfo in the receiver, needs it.
     */
    private var channel: Channel? = null
    /**
     * Non-null while registered; initialize uses it to avoid registering twice, and stopAll uses
     * it to unregister.
     */
    private var receiver: BroadcastReceiver? = null
    /**
     * The repeating discovery loop; at most one runs, since discover cancels the previous one
     * first.
     */
    private var discoverJob: Job? = null
    /**
     * The socket session started by beginTransfer; cancelled by disconnect, stopAll and a new
     * beginTransfer.
     */
    private var connectJob: Job? = null
    /** Server socket of the running listenForPeer; closed when its session is cancelled. */
    @Volatile private var activeServer: ServerSocket? = null

    private fun closeActiveServer() {
        activeServer?.let { runCatching { it.close() } }
    }

    /** IP of the group owner once a group is formed; null when disconnected. */
    @Volatile private var groupOwnerHost: String? = null

    /** File we want to send (sender side), null on the receive side. */
    @Volatile private var pendingFile: OutgoingFile? = null

    /** Guards against starting a second transfer for the same group. */
    @Volatile private var connecting = false

    /**
     * Set up the Wi-Fi Direct channel and register for broadcasts. Also runs a quick
     * readiness check, which puts any problem (Wi-Fi off, Location off, no permission)
     * straight into the UI state so the user sees it before they try anything.
     */
    fun initialize() {
        val mgr = wifiP2pManager
        if (mgr == null) {
            _uiState.value = TransferUiState(
                status = NearbyTransferStatus.ERROR,
                message = "This phone doesn't support Wi-Fi Direct.",
                blocker = BlockerReason.UNSUPPORTED,
            )
            return
        }
        // Calling initialize again keeps the existing channel and receiver and only reruns the
        // readiness check.
        if (channel == null) {
            // Channel callbacks arrive on the main looper; passing null as the listener means no
            // notice when the framework drops the channel.
            channel = mgr.initialize(context, Looper.getMainLooper(), null)
        }
        if (receiver == null) {
            // registerPeerReceiver reads channel, so it must run after the channel is created
            // above, or it returns without registering.
            registerPeerReceiver()
        }
        // The return value is ignored; what matters is the blocker it writes into the UI state.
        checkReadiness()
    }

    /**
     * Drop the current transfer and group, then start over from a clean state that keeps
     * this phone's name and any blocker the UI is showing.
     */
    fun disconnect() {
        connectJob?.cancel()
        closeActiveServer()
        connectJob = null
        // Clearing the flag lets the next group formation start a new session through
        // beginTransfer.
        connecting = false
        pendingFile = null
        groupOwnerHost = null
        val ch = channel
        if (ch != null) {
            // Leaves the Wi-Fi Direct group with a null listener, so no result is reported; a
            // throw is swallowed.
            runCatching { wifiP2pManager?.removeGroup(ch, null) }
        }
        // Builds a fresh default state instead of copying, so role, peers, progress, status and
        // stagedFile all reset while deviceName and blocker carry over.
        _uiState.update { TransferUiState(deviceName = it.deviceName, blocker = it.blocker) }
        // Rechecks so a blocker that no longer applies is dropped; checkReadiness sets status to
        // IDLE when it clears one.
        checkReadiness()
    }

    /** Tear down everything. */
    fun stopAll() {
        discoverJob?.cancel()
        discoverJob = null
        connectJob?.cancel()
        closeActiveServer()
        connectJob = null

        val rx = receiver
        if (rx != null) {
            // unregisterReceiver throws if the receiver isn't registered; runCatching absorbs
            // that.
            runCatching { context.unregisterReceiver(rx) }
            receiver = null
        }
        val ch = channel
        if (ch != null) {
            runCatching { wifiP2pManager?.stopPeerDiscovery(ch, null) }
            // Leaving the group is best-effort.
            runCatching { wifiP2pManager?.removeGroup(ch, null) }
            // Channel.close exists only from API 27, hence the version guard.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                runCatching { ch.close() }
            }
        }
        channel = null
        groupOwnerHost = null
        pendingFile = null
        connecting = false

        // Unlike disconnect, deviceName and blocker are wiped too; with channel null, initialize
        // must run again before discover or connectToPeer can do anything.
        _uiState.value = TransferUiState()
    }

    /** Configure for the receive flow and start looking for the sender's phone. */
    fun prepareReceive() {
        // A receiving phone sends nothing, so any file picked earlier is dropped and the header in
        // dialOut reports no file.
        pendingFile = null
        connecting = false
        _uiState.update {
            it.copy(
                role = TransferRole.RECEIVE,
                progress = 0f,
                stagedFile = null,              // a new session — drop the previous result
            )
        }
        // discover may set a blocker through checkReadiness; the check below keeps the ready
        // message from replacing that blocker's text.
        discover()
        if (_uiState.value.blocker == null) {
            _uiState.update { it.copy(message = "Ready to receive. Pick this phone on the other device.") }
        }
    }

    /** Configure for the send flow with the file to transmit, then start looking for a peer. */
    fun prepareSend(file: OutgoingFile) {
        // Set before discovery so dialOut and listenForPeer see a file to send; it stays until
        // disconnect, stopAll or prepareReceive clears it.
        pendingFile = file
        connecting = false
        _uiState.update {
            it.copy(role = TransferRole.SEND, progress = 0f)
        }
        discover()
    }

    // ---------------------------------------------------------------------
    // Peer discovery
    // ---------------------------------------------------------------------

    /** Ask Wi-Fi Direct to scan for nearby phones. Re-issues periodically to stay fresh. */
    fun discover() {
        // checkReadiness both reports the first blocker and shows it in the UI state.
        if (checkReadiness() != null) return    // don't even try while something blocks discovery
        val mgr = wifiP2pManager ?: return
        val ch = channel ?: return

        _uiState.update { it.copy(status = NearbyTransferStatus.DISCOVERING) }

        // Cancelling first keeps at most one discovery loop alive.
        discoverJob?.cancel()
        discoverJob = scope.launch {
            // The loop ends when discoverPeersWith returns false, when the job is cancelled, or
            // when status is no longer DISCOVERING after a wait; a tap that sets CONNECTING ends
            // it at the next wake-up, up to 25 s later.
            while (isActive && discoverPeersWith(mgr, ch) ) {
                // Re-discover every 25s so the peer list doesn't go stale; stop if we
                // entered an active transfer (status flips away from DISCOVERING).
                delay(25_000)
                if (_uiState.value.status != NearbyTransferStatus.DISCOVERING) break
            }
        }
    }

    /**
     * Start a single discovery request. Returns true so the coroutine keeps looping, or
     * false when the request itself threw.
     */
    private fun discoverPeersWith(mgr: WifiP2pManager, ch: Channel): Boolean {
        // The listener is called on the channel's main looper, so onFailure updates the state from
        // the main thread.
        val result = runCatching {
            mgr.discoverPeers(ch, object : ActionListener {
                override fun onSuccess() {
                    // A success here means the system service accepted the request, not
                    // that peers exist yet — that comes through WIFI_P2P_PEERS_CHANGED_ACTION.
                }

                override fun onFailure(reason: Int) {
                    // BUSY just means "retry"; the next round asks again. Anything else surfaces.
                    if (reason != WifiP2pManager.BUSY) {
                        _uiState.update {
                            it.copy(status = NearbyTransferStatus.ERROR, message = errorMessageFor(reason))
                        }
                    }
                }
            })
        }
        // Any throw, whatever its type, is shown as the permission blocker; status is left
        // unchanged because setBlockedState touches only message and blocker.
        if (result.isFailure) {
            // The request threw; show the "needs permission" blocker instead of a raw crash.
            setBlockedState(BlockerReason.PERMISSION,
                "Fylo needs permission to find nearby devices.")
            // False ends the discovery loop at once instead of retrying every 25 s.
            return false
        }
        return true
    }

    /**
     * Maps WifiP2pManager failure codes to user text; any unlisted code falls to the generic
     * message with the raw number.
     */
    private fun errorMessageFor(reason: Int): String = when (reason) {
        WifiP2pManager.P2P_UNSUPPORTED ->
            "This phone doesn't support Wi-Fi Direct."
        WifiP2pManager.ERROR ->
            "Wi-Fi Direct couldn't start. Try turning Wi-Fi off and on again."
        else ->
            "Couldn't start looking for devices (code $reason)."
    }

    /**
     * Only message and blocker change, so a screen can show a blocker next to an older status
     * until checkReadiness clears it and sets IDLE.
     */
    private fun setBlockedState(reason: BlockerReason, message: String) {
        _uiState.update {
            it.copy(message = message, blocker = reason)
        }
    }

    /** Initiate a connection to a peer the user tapped. */
    fun connectToPeer(device: PeerDevice) {
        if (checkReadiness() != null) return
        val mgr = wifiP2pManager ?: return
        val ch = channel ?: return

        // device.address is the peer's MAC from updatePeerList. The framework still negotiates the
        // final owner, so isGroupOwner from the broadcast, not the role, decides who listens.
        val config = WifiP2pConfig().apply {
            deviceAddress = device.address
            // The receiving phone asks to become the group owner; the sending phone
            // stays out of the way.
            groupOwnerIntent = if (_uiState.value.role == TransferRole.RECEIVE) 15 else 0
        }

        // Leaving DISCOVERING also makes the discovery loop stop at its next wake-up.
        _uiState.update { it.copy(status = NearbyTransferStatus.CONNECTING, message = "Connecting to ${device.name}…") }

        val result = runCatching {
            mgr.connect(ch, config, object : ActionListener {
                override fun onSuccess() {
                    // Connection accepted by the system — actual socket setup happens when
                    // WIFI_P2P_CONNECTION_CHANGED fires and gives us the group owner address.
                }

                // The system refused the request; status becomes ERROR while blocker stays as it
                // was.
                override fun onFailure(reason: Int) {
                    _uiState.update {
                        it.copy(
                            status = NearbyTransferStatus.ERROR,
                            message = "Couldn't connect to ${device.name} (code $reason). Make sure it is on this screen.",
                        )
                    }
                }
            })
        }
        // As with discovery, any throw is treated as a missing permission; status stays CONNECTING
        // since setBlockedState leaves it alone.
        if (result.isFailure) {
            setBlockedState(BlockerReason.PERMISSION, "Fylo needs permission to connect to nearby devices.")
        }
    }

    // ---------------------------------------------------------------------
    // Socket setup once the P2P group is formed
    // ---------------------------------------------------------------------

    private fun beginTransfer(isGroupOwner: Boolean, host: String?) {
        // The connection-changed broadcast can fire several times for one group; this flag lets
        // only the first start a session. It stays true until disconnect, stopAll or a prepare
        // call clears it.
        if (connecting) return
        connecting = true
        connectJob?.cancel()
        closeActiveServer()

        connectJob = scope.launch {
            // Any throw from either side, unless the session was cancelled, becomes ERROR with its
            // message: protocol mismatch, timeout, I/O error, or a missing host on the client side.
            val outcome = runCatching {
                if (isGroupOwner) {
                    listenForPeer()
                } else {
                    dialOut(host ?: throw IllegalStateException("No address for the other phone."))
                }
            }
            outcome.exceptionOrNull()?.takeIf { isActive }?.let {
                _uiState.update { state ->
                    state.copy(status = NearbyTransferStatus.ERROR, message = it.message ?: "The transfer failed.")
                }
            }
        }
    }

    /** Group-owner side: accept the one connection and move bytes on it. */
    private fun listenForPeer() {
        // TRANSFERRING is set before accept so repeated connection broadcasts keep this status
        // instead of switching to CONNECTED.
        _uiState.update { it.copy(status = NearbyTransferStatus.TRANSFERRING, message = "Waiting for the other phone…", progress = 0f) }
        ServerSocket().use { server ->
            activeServer = server
            // Reusing the port avoids "address already in use" when the user repeats a transfer.
            server.reuseAddress = true
            // Binds the wildcard address on PORT, so the client reaches it through the group owner
            // address it got from the broadcast.
            server.bind(InetSocketAddress(PORT))
            // After 120 s without a client, accept throws SocketTimeoutException, which becomes
            // the message below.
            server.soTimeout = 120_000   // give up if the peer never shows up

            val peer = try {
                server.accept()
            } catch (e: java.net.SocketTimeoutException) {
                throw IllegalStateException("The other phone didn't connect. Make sure it is on this screen and try again.")
            }
            // Close the accepted socket in every case.
            peer.use { socket ->
                socket.tcpNoDelay = true
                // The owner only reads first: the client writes magic, version and direction flag
                // before anything else, so neither side blocks the other.
                DataInputStream(BufferedInputStream(socket.getInputStream())).use { input ->
                    DataOutputStream(socket.getOutputStream().buffered()).use { output ->
                        val magic = input.readInt()
                        if (magic != PROTOCOL_MAGIC) {
                            throw IllegalStateException("The other phone sent something Fylo doesn't recognise.")
                        }
                        val version = input.readInt()
                        if (version != PROTOCOL_VERSION) {
                            throw IllegalStateException("The other phone is running a different version of Fylo.")
                        }
                        // The connecting phone says whether it has a file to send: if it does,
                        // this phone receives it; otherwise this phone sends its own.
                        val connectorHasFile = input.readBoolean()
                        // A sending client writes true, so the owner receives; a receiving client
                        // writes false, so the owner sends its own pendingFile.
                        if (connectorHasFile) {
                            receiveFile(input)
                        } else {
                            sendFile(output)
                        }
                    }
                }
            }
        }
    }

    /** Client side: connect to the group owner's server and stream bytes on it. */
    private suspend fun dialOut(host: String) {
        // The status is set before the first attempt, so the UI shows the transfer screen while
        // connects are retried.
        _uiState.update { it.copy(status = NearbyTransferStatus.TRANSFERRING, message = "Connecting…", progress = 0f) }
        // The group owner's socket may not be listening yet right when the broadcast lands,
        // so retry the connect for a little while instead of failing on the first miss.
        val deadline = System.currentTimeMillis() + 25_000
        var lastError: Throwable? = null
        // Each attempt waits up to 4 s to connect, then pauses 600 ms. Connects refused at once
        // give about 25000 / 600 ≈ 41 tries; connects that time out give about 25000 / 4600 ≈ 5.
        while (System.currentTimeMillis() < deadline) {
            // A fresh Socket per attempt, since a Socket can't connect again after a failed try.
            val socket = java.net.Socket()
            val connected = runCatching {
                socket.connect(InetSocketAddress(host, PORT), 4_000)
            }.onFailure { lastError = it }.isSuccess

            if (!connected) {
                runCatching { socket.close() }
                // delay is a suspension point, so cancelling connectJob ends the retry loop here.
                delay(600)
                continue
            }

            socket.use { s ->
                s.tcpNoDelay = true
                // The header is flushed right after writing so the owner's readInt can return;
                // without the flush it would stay in the buffer.
                DataOutputStream(s.getOutputStream().buffered()).use { output ->
                    DataInputStream(BufferedInputStream(s.getInputStream())).use { input ->
                        // Tell the group owner which way the file goes.
                        val iSend = pendingFile != null
                        output.writeInt(PROTOCOL_MAGIC)
                        output.writeInt(PROTOCOL_VERSION)
                        output.writeBoolean(iSend)
                        output.flush()
                        // The same flag just sent decides this side's role, keeping both phones on
                        // opposite ends of the stream.
                        if (iSend) {
                            sendFile(output)
                        } else {
                            receiveFile(input)
                        }
                    }
                }
            }
            // One session per call: once connected there is no retry, and a failure mid-transfer
            // goes up to beginTransfer.
            return
        }
        // lastError is the last connect failure, attached as the cause.
        throw IOException(
            "Couldn't reach the other phone. Both phones need this screen open — try again.",
            lastError,
        )
    }

    /**
     * Streams the pending file over [output], preceded by its name and size. With no file
     * chosen it writes an empty header so the other phone doesn't wait for one, then fails.
     */
    private fun sendFile(output: DataOutputStream) {
        // Read once into a local so a concurrent disconnect clearing the field can't change the
        // file mid-send.
        val file = pendingFile
        if (file == null) {
            // Tell the receiver we have nothing so it doesn't hang waiting for a file name.
            output.writeUTF("")
            output.writeLong(-1L)
            output.flush()
            // error throws IllegalStateException, which beginTransfer shows as the failure
            // message.
            error("No file was chosen to send.")
        }

        // A size of 0 or less means the length is unknown; the UI is told to show an indeterminate
        // bar and progress stays 0.
        _uiState.update { it.copy(status = NearbyTransferStatus.TRANSFERRING, message = "Sending “${file.name}”…", progress = 0f, isIndeterminate = file.size <= 0) }

        // writeUTF writes a 2-byte length and modified UTF-8, so a name over 65535 encoded bytes
        // throws UTFDataFormatException.
        output.writeUTF(file.name)
        // With a positive size the receiver reads exactly this many bytes; with zero it reads
        // until the stream ends.
        output.writeLong(file.size)
        output.flush()

        var sent = 0L
        val buffer = ByteArray(64 * 1024)
        val source = file.open()
        source.use { input ->
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                output.write(buffer, 0, read)
                sent += read
                // A 10 MiB file moves in 160 chunks of 64 KiB; reportProgress publishes only some
                // of them.
                reportProgress(sent, file.size)
            }
        }
        // Flush once the whole file has been written.
        output.flush()

        _uiState.update {
            it.copy(status = NearbyTransferStatus.DONE, message = "Sent “${file.name}”", progress = 1f, isIndeterminate = false)
        }
    }

    /**
     * Reads one framed file from [input]. The sender writes a name + size header first so
     * the receiver can show progress and name the staged file.
     */
    private fun receiveFile(input: DataInputStream) {
        // The header order must match sendFile exactly: name, then size.
        val displayName = input.readUTF()
        val size = input.readLong()
        // A negative size only comes from sendFile's no-file marker; zero means unknown length and
        // reading continues until the sender closes.
        if (size < 0) {
            error("The other phone didn't have a file ready to send.")
        }
        // The sender's name goes through FileStore.sanitizeName before it is used to stage the
        // file or shown in messages.
        val name = FileStore.sanitizeName(displayName)

        _uiState.update { it.copy(status = NearbyTransferStatus.TRANSFERRING, message = "Receiving “$name”…", progress = 0f, isIndeterminate = size <= 0) }

        // Commit on success; discard on failure so a partial file never survives.
        val staged = FileStore.stage(context, name)
        val failure = runCatching {
            // use{} closes the stream in every case; commit runs after it is closed.
            staged.openOutput().use { output ->
                var received = 0L
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    // A known size ends the loop at the exact byte count without waiting for end
                    // of stream. For 100000 bytes: first read asks 65536, second asks 34464, then
                    // it stops.
                    if (size > 0 && received >= size) break
                    // When the size is known, read no further than it.
                    val want = if (size > 0) minOf(buffer.size.toLong(), size - received).toInt() else buffer.size
                    val read = input.read(buffer, 0, want)
                    if (read < 0) {
                        // A stream that ends short of a known size is an error, which leads to
                        // discard below.
                        if (size > 0) throw java.io.EOFException("The other phone stopped sending partway through.")
                        // With unknown size, end of stream is the normal finish.
                        break
                    }
                    output.write(buffer, 0, read)
                    received += read
                    reportProgress(received, size)
                }
                output.flush()
            }
            // Runs only after the output stream is closed, so the committed file holds every byte
            // written.
            staged.commit()
        }.exceptionOrNull()
        // The partial file is discarded before the error is rethrown for beginTransfer to report.
        failure?.let {
            staged.discard()
            throw it
        }

        _uiState.update {
            // staged.uri becomes stagedFile so the UI can reach the received file; prepareReceive
            // clears it for the next session.
            it.copy(status = NearbyTransferStatus.DONE, message = "Received “$name”", progress = 1f, isIndeterminate = false, stagedFile = staged.uri)
        }
    }

    // ---------------------------------------------------------------------
    // Peer/Wifi broadcasts
    // ---------------------------------------------------------------------

    private fun registerPeerReceiver() {
        // Returns without registering if the channel is missing, which is why initialize creates
        // it first.
        val mgr = wifiP2pManager ?: return
        val ch = channel ?: return

        val filter = IntentFilter().apply {
            addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
        }

        // Registered without a Handler, so onReceive runs on the main thread.
        val rx = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                if (intent == null) return
                when (intent.action) {
                    WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION -> {
                        // EXTRA_WIFI_STATE reports WIFI_P2P_STATE_ENABLED (2) or _DISABLED (1).
                        val s = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1)
                        // Any value but ENABLED, including -1 when the extra is missing, is
                        // treated as Wi-Fi off.
                        if (s != WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                            setBlockedState(BlockerReason.WIFI_OFF, "Turn Wi-Fi on — Wi-Fi Direct needs it, even without a network.")
                        } else {
                            // Radio just came back on; re-run readiness so the "turn Wi-Fi on"
                            // prompt disappears.
                            checkReadiness()
                        }
                    }
                    WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION -> {
                        runCatching {
                            // Each result replaces the whole peer list rather than merging into
                            // it.
                            mgr.requestPeers(ch) { peers -> updatePeerList(peers) }
                        }
                    }
                    WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION -> {
                        runCatching {
                            mgr.requestConnectionInfo(ch) { info ->
                                if (info.groupFormed) {
                                    // On the client this is where dialOut connects; on the owner
                                    // it is its own address and is unused.
                                    groupOwnerHost = info.groupOwnerAddress?.hostAddress
                                    // An active TRANSFERRING status survives repeated broadcasts;
                                    // anything else becomes CONNECTED.
                                    _uiState.update {
                                        it.copy(
                                            status = if (it.status == NearbyTransferStatus.TRANSFERRING) it.status else NearbyTransferStatus.CONNECTED,
                                            isConnected = true,
                                            isGroupOwner = info.isGroupOwner,
                                        )
                                    }
                                    // Discovery stops once a group exists, both the loop and the
                                    // framework scan.
                                    discoverJob?.cancel()
                                    runCatching { mgr.stopPeerDiscovery(ch, null) }
                                    // Repeated broadcasts for the same group reach here too; the
                                    // connecting flag turns them into no-ops.
                                    beginTransfer(info.isGroupOwner, groupOwnerHost)
                                } else {
                                    // Only the address and isConnected change; status and any
                                    // running session are left as they are.
                                    groupOwnerHost = null
                                    _uiState.update { it.copy(isConnected = false) }
                                }
                            }
                        }
                    }
                    WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION -> {
                        // The deprecated overload is used on every API level, hence the
                        // suppression.
                        @Suppress("DEPRECATION")
                        val device = intent.getParcelableExtra<WifiP2pDevice>(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE)
                        val name = device?.deviceName.orEmpty()
                        // Blank names are skipped so an earlier name isn't wiped.
                        if (name.isNotBlank()) {
                            _uiState.update { it.copy(deviceName = name) }
                        }
                    }
                }
            }
        }
        // Stored before registering so stopAll can unregister it.
        receiver = rx
        // From Android 13 the receiver is registered as not exported, so other apps can't send it
        // these actions; the system's P2P broadcasts still arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(rx, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(rx, filter)
        }
    }

    /**
     * Verify that everything Wi-Fi Direct needs is actually available, and surface the
     * first blocker to the UI. Returns the [BlockerReason] when something's missing, or
     * null when we're ready to discover peers.
     *
     * Order matters: an unsupported phone takes precedence; then permissions; then the
     * radio; then Location.
     */
    fun checkReadiness(): BlockerReason? {
        if (wifiP2pManager == null) {
            val reason = BlockerReason.UNSUPPORTED
            setBlockedState(reason, "This phone doesn't support Wi-Fi Direct.")
            return reason
        }
        if (!hasNearbyPermission()) {
            val reason = BlockerReason.PERMISSION
            setBlockedState(reason, "Fylo needs permission to find nearby devices.")
            return reason
        }
        if (!isWifiEnabled()) {
            val reason = BlockerReason.WIFI_OFF
            setBlockedState(reason, "Turn Wi-Fi on — Wi-Fi Direct needs it, even without a network.")
            return reason
        }
        // Location only counts below Android 13; from 13 on, the permission check above covers it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && !isLocationEnabled()) {
            val reason = BlockerReason.LOCATION_OFF
            setBlockedState(reason, "Turn Location on — Android needs it to scan for nearby devices.")
            return reason
        }
        // Ready. Clear any blocker the UI was showing so the new flow can start cleanly.
        _uiState.update { s ->
            if (s.blocker != null) s.copy(status = NearbyTransferStatus.IDLE, message = "", blocker = null) else s
        }
        // When no blocker was set the state is left untouched, so an active flow's status and
        // message stay.
        return null
    }

    /**
     * True when the runtime permission Wi-Fi Direct needs is granted: [Manifest.permission.NEARBY_WIFI_DEVICES]
     * on Android 13+, or ACCESS_FINE_LOCATION on older versions.
     */
    private fun hasNearbyPermission(): Boolean {
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.NEARBY_WIFI_DEVICES
        } else {
            Manifest.permission.ACCESS_FINE_LOCATION
        }
        // Only the single permission for this API level is checked.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * True when the device-wide Location master switch is on. On Android 13+
     * [Manifest.permission.NEARBY_WIFI_DEVICES] replaces the location requirement, so this
     * check is skipped there.
     */
    @Suppress("SwallowedException")   // any of these means "treat as enabled", not an error to surface
    private fun isLocationEnabled(): Boolean = runCatching {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            ?: return@runCatching true  // can't see the switch — let the radio try and report itself
        // LocationManager.isLocationEnabled exists from API 28; below that, either the GPS or the
        // network provider being on counts as enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            lm.isLocationEnabled
        } else {
            lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        }
    }.getOrDefault(true)

    /** True when the Wi-Fi radio is on. Wi-Fi Direct rides on this radio. */
    @Suppress("SwallowedException")   // a switch that can't be read counts as on
    private fun isWifiEnabled(): Boolean = runCatching {
        // A missing WifiManager yields false (Wi-Fi off), while a thrown exception yields true
        // through getOrDefault.
        val wm = context.getSystemService(Context.WIFI_SERVICE) as? android.net.wifi.WifiManager
        wm?.isWifiEnabled == true
    }.getOrDefault(true)

    private fun updatePeerList(list: WifiP2pDeviceList) {
        // Every listed device is kept, with unavailable ones flagged by isAvailable; a blank name
        // falls back to the MAC address.
        val peers = list.deviceList.map { device ->
            PeerDevice(
                name = device.deviceName.ifBlank { device.deviceAddress },
                address = device.deviceAddress,
                isAvailable = device.status == WifiP2pDevice.AVAILABLE,
            )
        }
        _uiState.update { it.copy(peers = peers) }
    }

    /** Throttled progress update — the socket loop can write thousands of chunks a second. */
    private var lastProgressTime = 0L
    /**
     * Publishes at most one update per 120 ms, but always the final chunk. For total 1000000 and
     * moved 250000 after 150 ms, progress is 0.25; total of 0 or less always gives 0.
     */
    private fun reportProgress(moved: Long, total: Long) {
        val now = System.currentTimeMillis()
        if ((total > 0 && moved >= total) || now - lastProgressTime >= 120) {
            lastProgressTime = now
            val progress = if (total > 0) {
                (moved.toFloat() / total.toFloat()).coerceIn(0f, 1f)
            } else {
                0f
            }
            _uiState.update { it.copy(progress = progress) }
        }
    }

    companion object {
        /**
         * Both phones must use the same port; listenForPeer binds it and dialOut connects to it.
         */
        private const val PORT = 8988
        /**
         * listenForPeer reads this first and rejects any connection that doesn't start with it.
         */
        private const val PROTOCOL_MAGIC = 0x46594C4F       // "FYLO"
        /**
         * Both sides must send and expect the same value; a mismatch fails the session before any
         * file data moves.
         */
        private const val PROTOCOL_VERSION = 1
    }
}
