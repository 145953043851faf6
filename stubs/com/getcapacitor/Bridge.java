/*
 * Stand-in for the Capacitor runtime's Bridge (Capacitor cannot be built here; see README).
 * It creates and loads the registered plugins, then serves index.html from the folder that
 * CapWebViewSettings/serverBasePath names, or from the built-in "public" assets. The web side
 * calls a plugin method through callPluginMethod.
 */
package com.getcapacitor;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Bridge {
    private final WebView webView;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    Bridge(Context context, WebView webView, List<Class<? extends Plugin>> pluginClasses) {
        this.webView = webView;
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            Plugin plugin;
            try {
                plugin = pluginClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + pluginClass.getName(), e);
            }
            plugin.bridge = this;
            plugin.context = context;
            plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
            plugin.load();
        }
        String basePath = context.getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE)
                .getString("serverBasePath", "");
        if (new File(basePath).isDirectory()) setServerBasePath(basePath);
        else setServerAssetPath("public");
    }

    public void setServerBasePath(String path) {
        webView.loadUrl(Uri.fromFile(new File(path, "index.html")).toString());
    }

    public void setServerAssetPath(String path) {
        webView.loadUrl("file:///android_asset/" + path + "/index.html");
    }

    public WebView getWebView() {
        return webView;
    }

    /** Calls the @PluginMethod methodName of the plugin named pluginName, as the web side does. */
    public void callPluginMethod(String pluginName, String methodName, PluginCall call) {
        Plugin plugin = plugins.get(pluginName);
        try {
            if (plugin == null) throw new ClassNotFoundException(pluginName);
            Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
            if (!method.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(methodName);
            method.invoke(plugin, call);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(pluginName + "." + methodName, e);
        }
    }
}
