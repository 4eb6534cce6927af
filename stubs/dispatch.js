// Stand-in for the dispatch server, which is not part of this project: a socket.io 4 server on
// 127.0.0.1:$PORT (0: any free port) that prints the drivers' "connected" events and disconnects,
// and emits each JSON line of standard input as "api_service" to every connected driver; the line
// "drop" cuts every driver's connection, as a network drop does.
// It exits when its input closes.
const http = require("http");
const readline = require("readline");
const { Server } = require("socket.io");

const httpServer = http.createServer();
const io = new Server(httpServer);
const connections = new Set();
httpServer.on("connection", (connection) => {
  connections.add(connection);
  connection.on("close", () => connections.delete(connection));
});

io.on("connection", (socket) => {
  socket.on("connected", (payload) => console.log("connected " + JSON.stringify(payload)));
  socket.on("disconnect", (reason) => console.log("disconnect " + reason));
});

httpServer.listen(Number(process.env.PORT || 0), "127.0.0.1", () => {
  console.log("LISTENING " + httpServer.address().port);
  const lines = readline.createInterface({ input: process.stdin });
  lines.on("line", (line) => {
    if (!line.trim()) return;
    if (line.trim() === "drop") return connections.forEach((connection) => connection.destroy());
    try {
      io.emit("api_service", JSON.parse(line));
    } catch (e) {
      console.log("not JSON: " + line);
    }
  });
  lines.on("close", () => process.exit(0));
});
