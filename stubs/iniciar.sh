#!/usr/bin/env bash
# Inicia o programa com os stand-ins: o client (Application) empacotado como versão 2.3.00,
# o servidor de assinatura (ServidorAssinatura) e o navegador (Navegador), que escreve a
# mensagem e imprime as respostas. Uso, depois de mvn package: stubs/iniciar.sh [mensagem-json]
set -euo pipefail
cd "$(dirname "$0")/.."
PORTA=${PORTA:-8089}
SERVIDOS=target/servidos
TRABALHO=target/trabalho
CLIENT=$SERVIDOS/certificacao-digital-web/2.3.00/signa
mkdir -p "$CLIENT" "$TRABALHO"
jar cf "$CLIENT/certificacao-digital-client-2.3.00.jar" -C target/test-classes br/gov/branotor/certificacao/application
java -cp target/test-classes br.gov.branotor.certificacao.stubs.ServidorAssinatura "$PORTA" "$SERVIDOS" &
SERVIDOR=$!
trap 'kill $SERVIDOR' EXIT
until (exec 3<>"/dev/tcp/127.0.0.1/$PORTA") 2>/dev/null; do sleep 0.2; done
MENSAGEM=${1:-'{"type":"INICIAR_SIGNA","servidorRest":"http://127.0.0.1:'$PORTA'/certificacao-digital-web/2.3.00","processo":"12345/2026","cpf":"11122233344","idsDocumentos":"10,11"}'}
cd "$TRABALHO"
java -cp ../test-classes br.gov.branotor.certificacao.stubs.Navegador "$MENSAGEM" \
	java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORTA" -jar ../inicializa-application-1.0.jar
