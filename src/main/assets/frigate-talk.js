// Two-way talk for FrigateTalkController's page: the microphone goes to the camera's go2rtc stream
// over WebRTC. The offer and local candidates leave through the bridge (the controller sends them
// on its signalling socket); the answer and remote candidates come back through receive(). Every
// call carries the id of the session that start() was given, so late messages of an ended session
// are dropped on both sides.
function createFrigateTalk(bridge, microphone, connection, win) {
  let session = null, pc = null, media = null;

  function release() {
    if (pc) { try { pc.close(); } catch (e) {} pc = null; }
    if (media) { media.getTracks().forEach(track => track.stop()); media = null; }
  }

  function fail(id) {
    if (session !== id) return;
    session = null;
    release();
    bridge.failed(id);
  }

  function start(id) {
    stop();
    session = id;
    if (!win.RTCPeerConnection || !win.navigator.mediaDevices) return fail(id);
    microphone().then(stream => {
      if (session !== id) { stream.getTracks().forEach(track => track.stop()); return; }
      media = stream;
      pc = connection();
      stream.getAudioTracks().forEach(track => pc.addTransceiver(track, {direction: 'sendonly'}));
      pc.onicecandidate = e => {
        if (session === id && e.candidate) bridge.send(id, JSON.stringify({type: 'webrtc/candidate', value: e.candidate.candidate}));
      };
      pc.onconnectionstatechange = () => {
        if (session !== id || !pc) return;
        if (pc.connectionState === 'connected') bridge.active(id);
        else if (pc.connectionState === 'failed' || pc.connectionState === 'closed') fail(id);
      };
      return pc.createOffer().then(offer => pc.setLocalDescription(offer)).then(() => {
        if (session === id) bridge.send(id, JSON.stringify({type: 'webrtc/offer', value: pc.localDescription.sdp}));
      });
    }).catch(() => fail(id));
  }

  function receive(id, text) {
    if (session !== id || !pc) return;
    let message;
    try { message = JSON.parse(text); } catch (e) { return fail(id); }
    if (message.type === 'webrtc/answer') pc.setRemoteDescription({type: 'answer', sdp: message.value}).catch(() => fail(id));
    else if (message.type === 'webrtc/candidate' && message.value) pc.addIceCandidate({candidate: message.value, sdpMid: '0'}).catch(() => {});
    else if (message.type === 'error') fail(id);
  }

  // Ends the session, if any, and tells the controller, which ignores a session it already ended.
  function stop() {
    const id = session;
    if (id === null) return;
    session = null;
    release();
    bridge.stopped(id);
  }

  return {start, receive, stop};
}
