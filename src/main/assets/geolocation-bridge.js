// Answers the page's navigator.geolocation calls through the native bridge (SafeWaveNative),
// whose results come back through onNativeLocationReceived / onNativeLocationError.
(function () {
    if (window._swGeoBridgeInstalled === true || !window.SafeWaveNative) return;
    window._swGeoBridgeInstalled = true;

    var waiting = [];
    var watchers = {};
    var nextWatchId = 1;

    function toPosition(data) {
        return {
            coords: {
                latitude: data.latitude,
                longitude: data.longitude,
                accuracy: data.accuracy,
                altitude: null, altitudeAccuracy: null, heading: null, speed: null
            },
            timestamp: Date.now()
        };
    }

    function ask(success, error) {
        waiting.push({ success: success, error: error });
        SafeWaveNative.requestLocation();
    }

    window.onNativeLocationReceived = function (data) {
        var position = toPosition(data);
        waiting.splice(0).forEach(function (w) { if (w.success) w.success(position); });
    };

    window.onNativeLocationError = function (message) {
        var error = { code: 2, message: String(message), PERMISSION_DENIED: 1, POSITION_UNAVAILABLE: 2, TIMEOUT: 3 };
        waiting.splice(0).forEach(function (w) { if (w.error) w.error(error); });
    };

    var geolocation = {
        getCurrentPosition: function (success, error) { ask(success, error); },
        watchPosition: function (success, error) {
            var id = nextWatchId++;
            watchers[id] = true;
            ask(success, error);
            return id;
        },
        clearWatch: function (id) { delete watchers[id]; }
    };

    try {
        Object.defineProperty(navigator, 'geolocation', { value: geolocation, configurable: true });
    } catch (e) {
        navigator.geolocation.getCurrentPosition = geolocation.getCurrentPosition;
        navigator.geolocation.watchPosition = geolocation.watchPosition;
        navigator.geolocation.clearWatch = geolocation.clearWatch;
    }
})();
