// Stand-in for the editor's socket.io relay, which cannot be had: the SDK's recorder (SocketConnector)
// and an editor join a room named by the editor link's groupId, and each `send` message is handed to
// the others in that room as `newMessage`. Speaks Engine.IO 3 (allowEIO3) for the Java socket.io-client 1.x.
// Usage: node server.js [port] (default 8099, on 127.0.0.1).
const http = require('http');
const { Server } = require('socket.io');

const port = Number(process.argv[2] || 8099);
const server = http.createServer();
const io = new Server(server, { allowEIO3: true, serveClient: false });

io.on('connection', (socket) => {
  socket.emit('connected');
  socket.on('join', (groupId) => {
    socket.data.room = String(groupId);
    socket.join(socket.data.room);
    socket.emit('joined', socket.data.room);
  });
  socket.on('send', (message) => {
    if (socket.data.room === undefined) {
      socket.emit('exception', 'send before join');
    } else {
      socket.to(socket.data.room).emit('newMessage', message);
    }
  });
});

server.listen(port, '127.0.0.1', () => console.log(`editor relay on 127.0.0.1:${port}`));
