// The page under jsdom, with the YouTube player stand-in from stubs/ and a Native that records
// what the page posts.
const test = require("node:test");
const assert = require("node:assert");
const fs = require("node:fs");
const path = require("node:path");
const {JSDOM, ResourceLoader} = require("jsdom");

const root = path.join(__dirname, "../../..");
const page = path.join(root, "src/main/assets/app");
const files = {
  "https://com.zaltatra.balatro/assets/app/app.js": path.join(page, "app.js"),
  "https://com.zaltatra.balatro/assets/app/app.css": path.join(page, "app.css"),
  "https://www.youtube.com/iframe_api": path.join(root, "stubs/youtube/iframe_api.js"),
};

class Loader extends ResourceLoader {
  fetch(url) { return Promise.resolve(fs.readFileSync(files[url])); }
}

test("the page speaks the app's bridge", async () => {
  const posted = [];
  const {window} = new JSDOM(fs.readFileSync(path.join(page, "index.html")), {
    url: "https://com.zaltatra.balatro/assets/app/index.html",
    runScripts: "dangerously",
    resources: new Loader(),
    beforeParse(window) { window.Native = {postMessage: (m) => posted.push(JSON.parse(m))}; },
  });
  await new Promise((done) => window.addEventListener("load", done));
  const $ = (id) => window.document.getElementById(id);
  const next = () => posted.shift();
  assert.deepStrictEqual(next(), {type: "ready"});

  window.setPipAvailable(true);
  window.receiveNative("video", {id: "dQw4w9WgXcQ", seconds: 90});
  await new Promise((done) => setTimeout(done, 10));
  assert.strictEqual($("player").tagName, "IFRAME");
  assert.ok($("hint").hidden);

  for (const id of ["open", "external", "pip", "mediaTest"]) $(id).click();
  assert.deepStrictEqual(posted.splice(0), [{type: "open"},
    {type: "external", videoId: "dQw4w9WgXcQ", seconds: 90}, {type: "pip"}, {type: "mediaTest"}]);

  window.setPlaybackPlaying(true);
  assert.deepStrictEqual(next(), {type: "playing", value: true});
  window.setPlaybackPlaying(false);
  assert.deepStrictEqual(posted.splice(0), [{type: "playing", value: false},
    {type: "save", videoId: "dQw4w9WgXcQ", seconds: 90}]);
  window.pauseSession();
  assert.deepStrictEqual(next(), {type: "save", videoId: "dQw4w9WgXcQ", seconds: 90});
  window.handleBack();
  assert.deepStrictEqual(next(), {type: "exit"});
  window.close();
});
