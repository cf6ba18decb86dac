// The page's side of MainActivity's bridge: messages go out through Native.postMessage, and the
// app calls the window functions below.
(function () {
  var video = null;      // {id, seconds} of the shown video
  var player = null;
  var playerReady = false;
  var stale = false;     // a newer video waits for the player
  var apiReady = false;
  var playing = false;
  var saveTimer = 0;
  var body = document.body;

  function post(message) { Native.postMessage(JSON.stringify(message)); }

  function seconds() {
    return playerReady ? Math.floor(player.getCurrentTime()) : video.seconds;
  }

  function save() {
    if (video) post({type: "save", videoId: video.id, seconds: seconds()});
  }

  // Cued, not played: the WebView asks for a gesture before playback.
  function show() {
    if (!video || !apiReady) return;
    document.getElementById("hint").hidden = true;
    document.getElementById("external").disabled = false;
    if (!player) {
      player = new YT.Player("player", {
        videoId: video.id,
        playerVars: {start: video.seconds, playsinline: 1},
        events: {
          onReady: function () {
            playerReady = true;
            // A video handed over while the player loaded is cued now.
            if (stale) show();
          },
          onStateChange: stateChanged
        }
      });
    } else if (playerReady) {
      stale = false;
      player.cueVideoById({videoId: video.id, startSeconds: video.seconds});
    } else {
      stale = true;
    }
  }

  function stateChanged(event) {
    var now = event.data === YT.PlayerState.PLAYING;
    if (now === playing) return;
    playing = now;
    post({type: "playing", value: playing});
    clearInterval(saveTimer);
    if (playing) saveTimer = setInterval(save, 5000);
    else save();
  }

  window.onYouTubeIframeAPIReady = function () { apiReady = true; show(); };

  window.receiveNative = function (type, payload) {
    if (type !== "video") return;
    video = {id: payload.id, seconds: payload.seconds};
    show();
  };

  window.setPipAvailable = function (available) {
    document.getElementById("pip").hidden = !available;
  };

  window.setPictureInPicture = function (active) { body.classList.toggle("pip", active); };

  window.setVideoMaximized = function (maximized) { body.classList.toggle("maximized", maximized); };

  window.canMaximizeFrom = function (x, y) {
    if (!video || body.classList.contains("maximized") || body.classList.contains("pip")) return false;
    var box = document.getElementById("stage").getBoundingClientRect();
    var left = x * window.innerWidth, top = y * window.innerHeight;
    return left >= box.left && left <= box.right && top >= box.top && top <= box.bottom;
  };

  window.setPlaybackPlaying = function (play) {
    if (!playerReady) return;
    if (play) player.playVideo(); else player.pauseVideo();
  };

  window.pauseSession = function () {
    if (playerReady) player.pauseVideo();
    save();
  };

  // The page has no level below its top one, so back leaves the app.
  window.handleBack = function () { post({type: "exit"}); };

  function button(id, message) {
    document.getElementById(id).addEventListener("click", function () { post(message()); });
  }
  button("open", function () { return {type: "open"}; });
  button("external", function () { return {type: "external", videoId: video.id, seconds: seconds()}; });
  button("pip", function () { return {type: "pip"}; });
  button("mediaTest", function () { return {type: "mediaTest"}; });

  post({type: "ready"});
})();
