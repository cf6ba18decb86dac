// Stand-in for YouTube's IFrame Player API (https://www.youtube.com/iframe_api), which can't be
// had here: YT.Player with only the members the page calls. It keeps real state: the video, its
// time, which advances while playing, and the state it reports through onReady and onStateChange.
(function () {
  var State = {UNSTARTED: -1, ENDED: 0, PLAYING: 1, PAUSED: 2, BUFFERING: 3, CUED: 5};

  function Player(id, options) {
    var frame = document.createElement("iframe");
    frame.id = id;
    document.getElementById(id).replaceWith(frame);
    this.events = options.events || {};
    this.videoId = options.videoId;
    this.offset = (options.playerVars || {}).start || 0;
    this.since = null;
    this.state = State.CUED;
    var self = this;
    setTimeout(function () { self.emit("onReady", {}); }, 0);
  }

  Player.prototype.emit = function (name, event) {
    event.target = this;
    if (this.events[name]) this.events[name](event);
  };

  Player.prototype.setState = function (state) {
    if (state === this.state) return;
    this.state = state;
    this.emit("onStateChange", {data: state});
  };

  Player.prototype.getCurrentTime = function () {
    return this.offset + (this.since === null ? 0 : (Date.now() - this.since) / 1000);
  };

  Player.prototype.cueVideoById = function (args) {
    this.videoId = args.videoId;
    this.offset = args.startSeconds || 0;
    this.since = null;
    this.setState(State.CUED);
  };

  Player.prototype.playVideo = function () {
    if (this.since === null) this.since = Date.now();
    this.setState(State.PLAYING);
  };

  Player.prototype.pauseVideo = function () {
    this.offset = this.getCurrentTime();
    this.since = null;
    if (this.state === State.PLAYING) this.setState(State.PAUSED);
  };

  window.YT = {Player: Player, PlayerState: State};
  if (window.onYouTubeIframeAPIReady) window.onYouTubeIframeAPIReady();
})();
