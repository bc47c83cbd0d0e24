#!/bin/sh
# Starts an OpenSSH server on a free port of 127.0.0.1 with keys and known_hosts made in $1, and
# prints the port; its pid is in $1/sshd.pid.
set -e
ssh-keygen -q -t rsa -m PEM -N '' -f $1/user_key
ssh-keygen -q -t rsa -N '' -f $1/host_key
PORT=$(python3 -c 'import socket; s = socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
echo "[localhost]:$PORT $(cat $1/host_key.pub)" > $1/known_hosts
mkdir -p /run/sshd
# groovy-ssh's JSch knows only ssh-rsa signatures.
cat > $1/sshd_config <<EOF
ListenAddress 127.0.0.1
Port $PORT
HostKey $1/host_key
AuthorizedKeysFile $1/user_key.pub
PidFile $1/sshd.pid
StrictModes no
UsePAM no
Subsystem sftp internal-sftp
HostKeyAlgorithms +ssh-rsa
PubkeyAcceptedAlgorithms +ssh-rsa
EOF
/usr/sbin/sshd -f $1/sshd_config -E $1/sshd.log
echo $PORT
