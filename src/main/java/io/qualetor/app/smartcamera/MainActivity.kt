/*
 * Hosts the Flutter UI and connects it to the native camera modules. Dart calls on the
 * "flutter_native" and "CHECK_VIDEO_CONNECT" method channels either answer status queries at once
 * or start a native screen or camera connection and park their result in navigationResult. A later
 * broadcast to InitFrameRegisterReceiver or an UpdateMediaEvent answers that parked result. Device
 * status flows back to Dart through the static sinks that are set when Dart listens on
 * "native_flutter" and "VIDEO_SAVING_SUCCEED". Accessory callbacks from a worker thread are moved
 * to the UI thread, sent as broadcasts, and turned into sink messages.
 */
package io.qualetor.app.smartcamera

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.jni.AOADeviceHandle.AOADevicePlugHandle
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.crashes.Crashes
import com.rennedor.nativelibs.CmdSocket
import com.rennedor.nativelibs.MLCamera
import com.rennedor.nativelibs.MLUtils
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import io.qualetor.otgcamera.OTGPlayActivity
import io.qualetor.otgcamera.models.USBDeviceInfo
import io.qualetor.otgcamera.utils.DeviceInfoUtil
import io.qualetor.tlotgcamera.logicrelated.UstorageDeviceInstance
import io.qualetor.tlotgcamera.utils.MainFrameHandleInstance
import io.qualetor.tlotgcamera.utils.TLOtgCamera
import io.qualetor.tlotgcamera.utils.TLUtils
import io.qualetor.wificamera.PlayActivity
import io.qualetor.wificamera.event.UpdateMediaEvent
import io.qualetor.wificamera.models.DeviceInfo
import java.util.concurrent.ScheduledExecutorService
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainActivity : FlutterActivity() {
    /**
     * Created and registered in registerBoadcastReceiverHandle during onCreate, and unregistered
     * in onDestroy.
     */
    private var mRegisterBoadcastReceiver: InitFrameRegisterReceiver? = null
    private var executor: ScheduledExecutorService? = null
    /**
     * Holds the "native_flutter" event channel that configureFlutterEngine creates.
     */
    private lateinit var channel: EventChannel
    //Event types reported through fileSystemInitType.
    val USBDEVICE_DEVICE_INPUT = 0
    /**
     * Of these codes, only DEVICE_INPUT, DEVICE_INPUT_END and DEVICE_OUTPUT_END lead to any action
     * in iFileSystemInitSucc. The card codes and DEVICE_OUTPUT are matched but do nothing.
     */
    val USBDEVICE_DEVICE_INPUT_END = 1
    val USBDEVICE_DEVICE_OUTPUT = 2
    val USBDEVICE_DEVICE_OUTPUT_END = 3
    val USBDEVICE_CARD_INPUT = 4
    val USBDEVICE_CARD_INPUT_END = 5
    val USBDEVICE_CARD_OUTPUT = 6
    val USBDEVICE_CARD_OUTPUT_END = 7

    /**
     * Kept static so that the nested receiver classes, which are not inner classes and cannot
     * reach the activity's fields, can use them. They also outlive any single activity instance.
     */
    companion object {
        /**
         * Set in onListen on "native_flutter" and not cleared in onCancel. While it is null, every
         * eventSink?.success call drops its message.
         */
        var eventSink: EventSink? = null
        /**
         * Set when Dart listens on "VIDEO_SAVING_SUCCEED". It only ever receives the
         * "VideoSaveSuccessed" string from InitFrameRegisterReceiver.
         */
        var videoEventSink: EventSink? = null
        lateinit var mContext: Context
        /**
         * Holds the pending result of the last navigation call. Each navigation call overwrites
         * it, and a later broadcast or UpdateMediaEvent answers and clears it. A Flutter result
         * may be answered only once.
         */
        var navigationResult: MethodChannel.Result? = null
    }

    /**
     * Requested in onCreate under PERMISSION_REQUEST_CODE. The request is asynchronous, so the
     * rest of onCreate does not wait for the user's answer.
     */
    private val NEEDED_PERMISSIONS = arrayOf(
    Manifest.permission.RECORD_AUDIO,
    Manifest.permission.CAMERA
    )
    private val PERMISSION_REQUEST_CODE = 1

    /**
     * When an accessory is present as a new intent arrives, the attach is tried again. Each such
     * call starts another worker thread through initDeviceSDK.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if(isNTE100iDeviceConnected()){
            initDeviceSDK()
        }
    }

    private fun requestPermission(permissions: Array<String>, requestCode: Int) {
        ActivityCompat.requestPermissions(this, permissions, requestCode)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestPermission(NEEDED_PERMISSIONS, PERMISSION_REQUEST_CODE)
        AppCenter.start(application, "<APP_CENTER_APP_SECRET>",
                Analytics::class.java, Crashes::class.java)
        registerBoadcastReceiverHandle()
        Crashes.setEnabled(true);
        // The socket is stored statically on MLCamera. onDestroy stops it and sets it back to
        // null, so a later onCreate builds a fresh one.
        MLCamera.cmdSocket = CmdSocket( applicationContext);
        MLCamera.getInstance()
        // Must be set before initDeviceSDK and registerReceiver. The channel handlers read it
        // too, and reading this lateinit before assignment throws.
        mContext = this
        // Attaching happens only when UsbManager reports an accessory list. The work then runs off
        // the main thread.
        if(isNTE100iDeviceConnected()){
            initDeviceSDK()
        }

        UstorageDeviceInstance.getInstance().registerReceiver(mContext)

        // Only attach and detach actions reach mUsbStateChangeReceiver, which turns them into
        // plain strings on eventSink.
        val usbFilter = IntentFilter()
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        registerReceiver(mUsbStateChangeReceiver, usbFilter)
    }

     override fun onResume() {
        super.onResume()
     
    }

    /**
     * Teardown reverses the registrations made in onCreate and configureFlutterEngine.
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
     */
    override fun onDestroy() {
        super.onDestroy()
        MLCamera.cmdSocket.stopSocket();
        MLCamera.cmdSocket = null
        UstorageDeviceInstance.getInstance().unRegisterReceiver( this@MainActivity)
        EventBus.getDefault().unregister(this)
        unregisterReceiver(mUsbStateChangeReceiver)
        unregisterReceiver(mRegisterBoadcastReceiver)
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * intent.extras!! throws if the broadcast carries no extras. A broadcast without a device
     * extra is ignored, and for one with a device Dart gets the action name as a string.
     */
    private val mUsbStateChangeReceiver: BroadcastReceiver = object : BroadcastReceiver() {   
        override fun onReceive(context: Context, intent: Intent) {
            val action: String? = intent.getAction()
            val usbDevice = intent.extras!![UsbManager.EXTRA_DEVICE] as UsbDevice?
            if (usbDevice != null) {
                if (action == UsbManager.ACTION_USB_DEVICE_ATTACHED) {
                    Log.e("usb", "ACTION_USB_DEVICE_ATTACHED")
                    eventSink?.success("ACTION_USB_DEVICE_ATTACHED")
                } else if (action == UsbManager.ACTION_USB_DEVICE_DETACHED) {
                    Log.e("usb", "ACTION_USB_DEVICE_DETACHED")
                    eventSink?.success("ACTION_USB_DEVICE_DETACHED")
                }
            }
        }
    }
    /**
     * Returns true as soon as the device list holds any non-null entry, so every attached USB
     * device counts. An empty list gives false, which containOTG reports as "mainIntent".
     */
    private fun isCurrentDeviceConnected(): Boolean{
        val usbManager = getSystemService(Context.USB_SERVICE) as UsbManager
        var deviceList : HashMap<String , UsbDevice> =  usbManager.deviceList
        for (key in deviceList.keys){
            val device = deviceList[key]
            if (device != null) {
               return true
            }
        }
       return false
    }
    /**
     * UsbManager returns null for accessoryList when no accessory is attached, so any non-null
     * list counts as connected.
     */
    private fun isNTE100iDeviceConnected(): Boolean{
        val usbManager = getSystemService(Context.USB_SERVICE) as UsbManager
        return usbManager.accessoryList != null
    }


    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        EventBus.getDefault().register(this);
        // DeviceInfo is built on every call but is only read by pushToWifi. The push* methods do
        // not answer at once: they park the result in navigationResult. For pushToTSLWifi, pushToOTG
        // and pushToOTGiOS, the arguments must be a map or the cast throws.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "flutter_native")
                .setMethodCallHandler { call, result ->
                    var deviceInfo = DeviceInfo()
                    deviceInfo.deviceUrl = call.argument("deviceUrl")
                    deviceInfo.devicePath = call.argument("devicePath")
                    deviceInfo.deviceType = call.argument("deviceType")
                    deviceInfo.deviceIP = call.argument("deviceIP")
                    deviceInfo.devicePort = call.argument("devicePort")
                    deviceInfo.mediaType = call.argument("mediaType")
                    // The pushTo* branches answer nothing here. For example, after pushToWifi,
                    // PlayActivity runs, and a later "com.smartCamera.click.back" broadcast
                    // answers Dart with "close".
                    if (call.method == "pushToWifi") {
                        navigationResult = result
                        val intent = Intent(this, PlayActivity::class.java)
                        intent.putExtra("deviceInfo", deviceInfo)
                       this.startActivity(intent)
                    }else if (call.method == "pushToTSLWifi") {
                        navigationResult = result
                        // The raw argument map goes straight to MLCamera together with the
                        // activity. The parked result waits for a later broadcast or
                        // UpdateMediaEvent.
                        MLCamera.connectToCamera(this@MainActivity ,call.arguments as HashMap<Any,Any> )
                    } else if(call.method == "pushToOTG"){
                        navigationResult = result
                        // The argument map is stored in the shared DeviceInfoUtil instance before
                        // OTGPlayActivity starts.
                        DeviceInfoUtil.getInstance().deviceInfo = call.arguments as HashMap<Any, Any> 
                        this.startActivity(Intent(this , OTGPlayActivity::class.java))
                    } else if(call.method == "pushToOTGiOS"){
                        navigationResult = result
                        // This branch relies on mContext, which onCreate sets before the engine
                        // can deliver calls in normal use.
                        TLOtgCamera.getInstance( mContext).connectToCameraWithDeviceInfo(call.arguments as HashMap<Any, Any> )
                    } else if(call.method == "containOTG"){
                        // The answer strings form the contract with the Dart side, so renaming
                        // them changes what Dart receives.
                        if(isCurrentDeviceConnected()){
                            result.success( "usbIntent")  
                        }else{
                            result.success("mainIntent") 
                        }
                    } else if(call.method =="containNTE100i"){
                        if(isNTE100iDeviceConnected()){
                            result.success("connected")
                        }else{
                             result.success("UnConnected")
                        }
                    }else if(call.method == "teslongDeviceIsMatching")  {
                        if(MLCamera.getInstance().isConnect){
                            result.success("connect")
                        }else{
                            result.success("disconnect")
                        }
                    }
                }
            // Kept in the channel field. Its handler just swaps the static eventSink that every
            // native receiver writes to.
            channel = EventChannel(flutterEngine.dartExecutor.binaryMessenger, "native_flutter")
            channel.setStreamHandler(object: EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventSink) {
                    // Each new listen replaces the sink, so only the latest Dart listener receives
                    // events.
                    eventSink = events
                    Log.d("Android","EventChannel onListen called")  
                }
                override fun onCancel(arguments: Any?) {
                    Log.w("Android","EventChannel onCancel called")  
                }
            })
            // Dedicated to video-saving notifications so they stay apart from the device status
            // strings on "native_flutter".
            EventChannel(flutterEngine.dartExecutor.binaryMessenger, "VIDEO_SAVING_SUCCEED").setStreamHandler(object: EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventSink) {
                    videoEventSink = events
                }
                override fun onCancel(arguments: Any?) {               
                }
            })
            // Repeats every "flutter_native" branch and adds videoSaveSuccess. A change to one
            // handler has to be copied to the other to keep them in step.
            MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "CHECK_VIDEO_CONNECT").setMethodCallHandler { call, result ->
                var deviceInfo = DeviceInfo()
                deviceInfo.deviceUrl = call.argument("deviceUrl")
                deviceInfo.devicePath = call.argument("devicePath")
                deviceInfo.deviceType = call.argument("deviceType")
                deviceInfo.deviceIP = call.argument("deviceIP")
                deviceInfo.devicePort = call.argument("devicePort")
                deviceInfo.mediaType = call.argument("mediaType")
                if (call.method == "pushToWifi") {
                    navigationResult = result
                    val intent = Intent(this, PlayActivity::class.java)
                    intent.putExtra("deviceInfo", deviceInfo)
                    this.startActivity(intent)
                }else if (call.method == "pushToTSLWifi") {
                    navigationResult = result
                    MLCamera.connectToCamera(this@MainActivity ,call.arguments as HashMap<Any,Any> )
                } else if(call.method == "pushToOTG"){
                    navigationResult = result
                    DeviceInfoUtil.getInstance().deviceInfo = call.arguments as HashMap<Any, Any> 
                    this.startActivity(Intent(this , OTGPlayActivity::class.java))
                } else if(call.method == "pushToOTGiOS"){
                    navigationResult = result
                    TLOtgCamera.getInstance( mContext).connectToCameraWithDeviceInfo(call.arguments as HashMap<Any, Any> )
                } else if(call.method == "containOTG"){
                    if(isCurrentDeviceConnected()){
                        result.success( "usbIntent")  
                    }else{
                        result.success("mainIntent") 
                    }
                } else if(call.method =="containNTE100i"){
                    if(isNTE100iDeviceConnected()){
                        result.success("connected")
                    }else{
                        result.success("UnConnected")
                    }
                }else if(call.method == "teslongDeviceIsMatching")  {
                    if(MLCamera.getInstance().isConnect){
                        result.success("connect")
                    }else{
                        result.success("disconnect")
                    }
                }else if (call.method =="videoSaveSuccess") {  
                    // Answers a Boolean rather than a string. It is true when either the MLUtils
                    // or the TLUtils instance reports a save in progress.
                    result.success( MLUtils.getInstance().isSavingVideo || TLUtils.getInstance().isSavingVideo );
                }
            }
        }

        /**
         * Passed to tryAttcheDeviceHandle, which runs on the thread started by initDeviceSDK. Each
         * branch posts its work with runOnUiThread, and the broadcasts it sends come back to
         * InitFrameRegisterReceiver as DEVICE_* actions.
         */
        private val iFileSystemInitSucc: AOADevicePlugHandle.IFileSystemInitSucc?
                = object : AOADevicePlugHandle.IFileSystemInitSucc {
            override fun fileSystemInitType(type: Int, result: Int, extra: Int) {
                if (type == USBDEVICE_DEVICE_INPUT) {
                    this@MainActivity.runOnUiThread(object : Runnable{
                        override fun run() {
                            // A result of -1 sends no find broadcast.
                            if (result != -1) {
                                MainFrameHandleInstance.getInstance().sendFindDeivceBoradcastNotify(applicationContext)
                            }
                        }
                    })
                }
                else if (type == USBDEVICE_CARD_INPUT || type == USBDEVICE_CARD_INPUT_END) {
                                   
                }else if (type == USBDEVICE_DEVICE_INPUT_END) {
                    this@MainActivity.runOnUiThread(object : Runnable {
                        override fun run() {
                            // Zero or positive result counts as registered, and any negative value as
                            // a registration error.
                            if (result >= 0) {
                                // For example, a result of 0 sends DEVICE_REGIST_SUCCFUL_NOTIFY,
                                // which Dart receives as "iOSOTGConnected". A result of -3 sends
                                // DEVICE_REGIST_ERROR_NOTIFY, which arrives as
                                // "iOSOTGUnConnected".
                                MainFrameHandleInstance.getInstance().sendRegistSuccfulBoradcastNotify(applicationContext)
                            } else {
                                MainFrameHandleInstance.getInstance().sendRegistErrorBoradcastNotify(applicationContext)
                            }
                        }
                    })
                }
                else if (type == USBDEVICE_CARD_OUTPUT || type == USBDEVICE_CARD_OUTPUT_END) {

                }
                else if (type == USBDEVICE_DEVICE_OUTPUT) {

                }  else if (type == USBDEVICE_DEVICE_OUTPUT_END) {
                    this@MainActivity.runOnUiThread(object : Runnable {
                        override fun run() {
                            // The offline broadcast is sent before the device module is torn down,
                            // so Dart hears "iOSOTGUnConnected" as the module is being removed.
                            MainFrameHandleInstance.getInstance().sendDeviceOfflineBoradcastNotify(applicationContext)
                            UstorageDeviceInstance.getInstance().dectoryDeviceModule()
                        }
                    })
                }
            }
        }
    
    /**
     * The navigation, gallery, tips, video and device actions all share one receiver.
     * RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching it.
     */
    private fun registerBoadcastReceiverHandle(){
        var filter = IntentFilter();
        filter.addAction("com.smartCamera.click.back");
        filter.addAction("com.smartCamera.click.gallery")
        filter.addAction("com.tslotg.click.back");
        filter.addAction("com.tslotg.click.gallery")
        filter.addAction("io.qualetor.smartCamera.goToTips")
        filter.addAction( "VideoSaveSuccessed")
        filter.addAction("DEVICE_FIND_NOTIFY");
        filter.addAction("DEVICE_OFFLINE_NOTIFY");
        filter.addAction("DEVICE_REGIST_ERROR_NOTIFY");
        filter.addAction("DEVICE_REGIST_SUCCFUL_NOTIFY");
        mRegisterBoadcastReceiver = InitFrameRegisterReceiver()
        ContextCompat.registerReceiver(this, mRegisterBoadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }
    /**
     * Back actions answer the parked navigation result with "close" and gallery actions with
     * "display media". Each one clears the result right after, because a Flutter result may be
     * answered only once. Device actions go to eventSink instead.
     */
    private class InitFrameRegisterReceiver : BroadcastReceiver(){
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "DEVICE_OFFLINE_NOTIFY" -> {                //device offline
                    // Going offline and failing to register both give Dart the same
                    // "iOSOTGUnConnected" string.
                    eventSink?.success("iOSOTGUnConnected")
                }
                "DEVICE_REGIST_ERROR_NOTIFY" -> {
                      eventSink?.success("iOSOTGUnConnected")
                }
                "DEVICE_REGIST_SUCCFUL_NOTIFY" -> {
                    eventSink?.success("iOSOTGConnected")
                }
                "com.smartCamera.click.back" -> {
                    navigationResult?.success("close")
                    navigationResult = null

                }"com.smartCamera.click.gallery" -> {
                    navigationResult?.success("display media")
                    navigationResult = null

                }"com.tslotg.click.back" ->{
                    navigationResult?.success("close")
                    navigationResult = null
                }
                 "com.tslotg.click.gallery" -> {
                    navigationResult?.success("display media")
                    navigationResult = null
                }
                "io.qualetor.smartCamera.goToTips" -> {
                    // Sent on the event stream, not as a navigation answer, so any parked result
                    // stays pending.
                    eventSink?.success("goto otg no screen tips")
                }
                "VideoSaveSuccessed" -> {
                    videoEventSink?.success("VideoSaveSuccessed")
                 }
            }
        }
    }
    /**
     * Because the subscription is sticky, a sticky UpdateMediaEvent posted before registration in
     * configureFlutterEngine is still delivered. It arrives on the main thread, the same thread as
     * the broadcast handlers, and answers with the event's message.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onUpdateMediaEvent(event: UpdateMediaEvent) {
        navigationResult?.success(event.msg);
        navigationResult = null
    }
    /**
     * Every call starts a separate thread, and nothing here stops two attaches from running at
     * once when onCreate and onNewIntent both call it.
     */
    private fun initDeviceSDK(){
        object : Thread(){
            override   fun run() {
                UstorageDeviceInstance.getInstance().tryAttcheDeviceHandle(  this@MainActivity, iFileSystemInitSucc)
             }
        }.start()
         
    }
    /**
     * Copies the device flag into the deviceMsg map as a string and forwards the map only when the
     * flag is 2 or 3. For example, flag 2 adds "flag" to "2" and the map is sent. A null flag adds
     * "null" and nothing is sent. Missing extras throw at the !! calls.
     */
    class MyReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.e("广播器", "收到广播" + intent.extras!!.get("deviceMsg"))
            var deviceInfo = intent.extras!!.get("deviceInfo") as USBDeviceInfo
            var flag : Int? = deviceInfo.flag
            var deviceMsg = intent.extras!!.get("deviceMsg") as MutableMap<Any, Any>
            deviceMsg.put("flag", flag.toString())
            if((flag == 2) || (flag == 3)) {
                eventSink?.success(deviceMsg)
            }
        }
    }
}
