package com.torrivo.agent;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

/** 主界面：灵球 + 状态行 + 启动/停止/Shizuku 授权按钮，全部代码构建。 */
public class MainActivity extends Activity {

    private BallView ball;
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UI.ctx(this);
        ShizukuApi.init(this);

        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        int pad = UI.dp(20);
        body.setPadding(pad, pad, pad, pad);
        body.addView(UI.text("Torrivo Agent", 22f, 0xFF1A1A1A, true));
        ball = new BallView(this);
        body.addView(ball, UI.lp(UI.dp(120), UI.dp(120), 0, 0, UI.dp(16), 0, UI.dp(16)));
        status = UI.text("", 14f, 0xFF1A1A1A, false);
        body.addView(status);
        body.addView(UI.space(16));
        body.addView(UI.btnPrimary("启动服务", v -> {
            AgentApp.startServer(this);
            if (AgentApp.getServer().isRunning()) T.show(this, "MCP 服务已启动，端口 8765");
            refresh();
        }), UI.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0, UI.dp(8)));
        body.addView(UI.btnDanger("停止服务", v -> {
            AgentApp.stopServer();
            T.show(this, "MCP 服务已停止");
            refresh();
        }), UI.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0, UI.dp(8)));
        body.addView(UI.btnGhost("Shizuku 授权", v -> {
            ShizukuApi.request();
            refresh();
        }), UI.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0, UI.dp(8)));
        setContentView(UI.scroll(body));
        refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    private void refresh() {
        boolean running = AgentApp.getServer().isRunning();
        ball.setRunning(running);
        String shizuku = !ShizukuApi.ping() ? "不可达" : ShizukuApi.available() ? "已授权" : "已连接，未授权";
        status.setText("MCP 端口 8765 · " + (running ? "运行中" : "已停止") + "\nShizuku：" + shizuku);
    }
}
