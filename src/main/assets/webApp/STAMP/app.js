// What the app and the stamp SDK call on the pages. The app's bridge is web.EchossJSInterface,
// the SDK's is echossPlatformContext.
var app = window.echossAppContext;
var sdk = window.echossPlatformContext;

function show(id, text) {
  document.getElementById(id).textContent = text;
}

// The app runs this when a push arrives or is tapped.
function getPushMessages() {
  show('push', app.echossGetData('alertTitle') + ': ' + app.echossGetData('alertBody'));
}

// The app runs this once a sign-in's email, socialId and joinType are stored.
function onSignInResult() {
  show('user', app.echossLoadData('email') + ' (' + app.echossLoadData('joinType') + ')');
}

// The stamp SDK's answers: the signed stamp, and its errors.
function onStamp(signed) { show('stamp', signed); }
function onStampError(code, message) { show('stamp', code + ' ' + message); }
