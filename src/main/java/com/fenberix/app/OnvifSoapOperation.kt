/*
 * Pairs each ONVIF SOAP request with its method name and the WSDL namespace that qualifies it,
 * covering device, media, deviceIO, PTZ and imaging services.
 */
package com.fenberix.app

enum class OnvifSoapOperation(
    val method: String,
    val namespace: String,
) {
    Clock("GetSystemDateAndTime", "http://www.onvif.org/ver10/device/wsdl"),
    Services("GetServices", "http://www.onvif.org/ver10/device/wsdl"),
    Profiles("GetProfiles", "http://www.onvif.org/ver10/media/wsdl"),
    Stream("GetStreamUri", "http://www.onvif.org/ver10/media/wsdl"),
    /**
     * Profiles2 and Stream2 reuse the method names of Profiles and Stream under the ver20 media
     * namespace, so a method name alone does not pick out one entry; the namespace is needed too.
     */
    Profiles2("GetProfiles", "http://www.onvif.org/ver20/media/wsdl"),
    Stream2("GetStreamUri", "http://www.onvif.org/ver20/media/wsdl"),
    Relays("GetRelayOutputs", "http://www.onvif.org/ver10/deviceIO/wsdl"),
    SetRelay("SetRelayOutputState", "http://www.onvif.org/ver10/deviceIO/wsdl"),
    PtzOptions("GetConfigurationOptions", "http://www.onvif.org/ver20/ptz/wsdl"),
    PtzPresets("GetPresets", "http://www.onvif.org/ver20/ptz/wsdl"),
    PtzStatus("GetStatus", "http://www.onvif.org/ver20/ptz/wsdl"),
    PtzMove("RelativeMove", "http://www.onvif.org/ver20/ptz/wsdl"),
    PtzStop("Stop", "http://www.onvif.org/ver20/ptz/wsdl"),
    PtzPreset("GotoPreset", "http://www.onvif.org/ver20/ptz/wsdl"),
    DeviceInfo("GetDeviceInformation", "http://www.onvif.org/ver10/device/wsdl"),
    ImageSettings("GetImagingSettings", "http://www.onvif.org/ver20/imaging/wsdl"),
    ImageOptions("GetOptions", "http://www.onvif.org/ver20/imaging/wsdl"),
    SetImage("SetImagingSettings", "http://www.onvif.org/ver20/imaging/wsdl"),
}
