// Placeholder so R.raw.webview exists on this branch (issue 8); the web issue supplies the bridge script.
