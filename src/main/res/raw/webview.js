// The app's bridge script. The app injects it after a page of the bridge host has loaded, sets
// NativeApp.nc_fct to the names of the native methods and the api values, then calls nc_init and
// _ready. Lines that start with // are stripped before injection.
window.NativeApp = window.NativeApp || {
    api: {},
    nc_fct: [],
    nc_next: 1,
    nc_pending: {},
    nc_listeners: {},

    // Makes NativeApp.<method>(args..., callback) for every native method. A call navigates to
    // native://<method>/<id>/<args>, the arguments being a JSON array encoded twice.
    nc_init: function () {
        var app = this;
        app.nc_fct.forEach(function (name) {
            app[name] = function () {
                var args = Array.prototype.slice.call(arguments);
                var callback = typeof args[args.length - 1] === "function" ? args.pop() : null;
                var id = app.nc_next++;
                app.nc_pending[id] = callback;
                var encoded = encodeURIComponent(encodeURIComponent(JSON.stringify(args)));
                window.location.href = "native://" + name + "/" + id + "/" + encoded;
            };
        });
    },

    // The answer of a call: its values, or null.
    nc_cbf: function (name, id, values) {
        var callback = this.nc_pending[id];
        delete this.nc_pending[id];
        if (callback) callback.apply(null, values || []);
    },

    // A call that failed: code is "MethodNotFound" or "Unknown".
    nc_cberror: function (name, id, code) {
        delete this.nc_pending[id];
        if (this.onerror) this.onerror(name, code);
    },

    // An event from the app, such as onVisible, onBack, onCloseWindow or onCloseModule.
    nc_cbfevent: function (name, values) {
        var listener = this.nc_listeners[name];
        if (listener) listener.apply(null, values || []);
    },

    on: function (name, listener) {
        this.nc_listeners[name] = listener;
    },

    _ready: function () {
        if (typeof this.onready === "function") this.onready();
    }
};
