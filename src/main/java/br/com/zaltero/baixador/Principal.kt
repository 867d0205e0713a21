package br.com.zaltero.baixador

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue

/** A tela de entrada: a abertura, depois a Tela; recebe também links compartilhados. */
class Principal : ComponentActivity() {

    private val acoes = Acoes()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        receber(intent)
        setContent {
            TemaBaixador {
                var abrindo by rememberSaveable { mutableStateOf(true) }
                val preparo by Motor.preparo.collectAsState()
                val link by Motor.linkRecebido.collectAsState()
                // O link de fora vira análise quando o motor fica pronto.
                LaunchedEffect(preparo, link) {
                    val recebido = link
                    if (preparo == Preparo.Pronto && recebido != null) {
                        acoes.analisar(recebido)
                        Motor.linkRecebido.value = null
                    }
                }
                if (abrindo) {
                    Abertura(aoTerminar = { abrindo = false })
                } else {
                    val estado = EstadoTela(
                        preparo = preparo,
                        analisando = Motor.analisando.collectAsState().value,
                        analise = Motor.analise.collectAsState().value,
                        recado = Motor.recado.collectAsState().value,
                        fila = Motor.fila.collectAsState().value,
                        atualizacao = Atualizacao.estado.collectAsState().value,
                        historico = Atualizacao.historico.collectAsState().value,
                        recemAtualizado = Atualizacao.recemAtualizado.collectAsState().value,
                        versaoMotor = Motor.versao.collectAsState().value,
                        atualizandoMotor = Motor.atualizando.collectAsState().value,
                    )
                    Tela(estado, acoes)
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        receber(intent)
    }

    private fun receber(intent: Intent?) {
        if (intent?.action == Intent.ACTION_SEND) {
            intent.getStringExtra(Intent.EXTRA_TEXT)?.let { Motor.linkRecebido.value = it }
        }
    }
}
