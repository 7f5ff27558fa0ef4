// Placeholder for the bundled web app that the native engine runs; the engine is not part of this
// project. AppInstaller counts an install only when app/main.js exists.
